package qnext.external.services.common.gui.skin;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Takes the actions of skin components meant for one handler: an action "id:command..." whose
 * first value is the handler's query id hands the values after it to dispatchCommand, which by
 * default passes them on to onQuery. The controller and the target (the actions object) are what
 * subclasses send the commands to.
 */
public abstract class SkinQueryHandler implements ApplicationCallback
{
	protected Object controller;
	protected Object target;

	/**
	 * The object whose actions the commands run.
	 */
	public void setActions(Object target)
	{
		this.target = target;
		this.controller = target;
	}

	public Object getActions()
	{
		return target;
	}

	public void parseAction(InstanceQuery query, String[] values, int count)
	{
		if (count < 2 || !getQueryId().equals(values[0]))
			return;
		List commands = new ArrayList(count - 1);
		for (int i = 1; i < count; i++)
			commands.add(values[i]);
		dispatchCommand(query, commands);
	}

	protected void dispatchCommand(InstanceQuery query, Collection commands)
	{
		onQuery(query, commands);
	}

	protected abstract void onQuery(InstanceQuery query, Collection commands);

	/**
	 * The first value of the actions this handler takes.
	 */
	protected abstract String getQueryId();
}
