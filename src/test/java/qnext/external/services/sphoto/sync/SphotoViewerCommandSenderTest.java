/*
 * Checks that ViewerCommandSender, once it has taken control, passes an activation and then each
 * view value to its CommandTarget as a distinct command type, and that it is neither connected nor
 * ready without a target. The recording target stores the channel and the command at the same
 * index of two lists, so each assertion reads its send by position.
 */
package qnext.external.services.sphoto.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import qnext.external.services.common.sync.ActivationCommand;
import qnext.external.services.common.sync.Command;
import qnext.external.services.common.sync.CommandTarget;
import qnext.external.services.common.sync.SelectionCommand;
import qnext.external.services.lib.image.ImageId;
import qnext.external.services.sphoto.data.CropProperty;
import qnext.external.services.sphoto.data.IntegerProperty;
import qnext.external.services.sphoto.data.RotationProperty;

/**
 * Synchronized viewing: the viewer in control sends its view to the others, each value wrapped in
 * the property type that the receiving side applies.
 */
public class SphotoViewerCommandSenderTest
{
	/**
	 * Parallel to commands: the entry at index i is the channel that command i arrived on.
	 */
	private final List channels = new ArrayList();
	private final List commands = new ArrayList();

	/**
	 * Stands in for the other viewers, logging each delivery in the order it arrives.
	 */
	private final CommandTarget others = new CommandTarget()
	{
		public void receive(int channel, Command command)
		{
			channels.add(Integer.valueOf(channel));
			commands.add(command);
		}
	};

	@Test
	public void viewerInControlSendsItsViewAsProperties()
	{
		ViewerCommandSender sender = new ViewerCommandSender(others);
		assertTrue(sender.isConnected());
		// Connected but not in control: the view is not sent yet.
		assertFalse(sender.isReady());

		// Taking control sends an ActivationCommand first, so the view values that follow start at
		// index 1.
		sender.setTakeControl(true);
		assertTrue(sender.isReady());
		assertTrue(((ActivationCommand) commands.get(0)).isActive());

		ImageId view = new ImageId();
		sender.sendImage(-1, view);
		sender.sendOption(-1, 90);
		sender.sendInt(3, 7);
		sender.sendFlag(4, true);

		// assertSame proves the ImageId from sendImage arrives inside the CropProperty as the same
		// instance.
		assertSame(view, ((CropProperty) commands.get(1)).getCrop());
		assertEquals(90, ((RotationProperty) commands.get(2)).getRotation());
		assertEquals(7, ((IntegerProperty) commands.get(3)).getValue());
		// Index 3 is sendInt(3, 7), so its channel 3 arrives alongside the value.
		assertEquals(Integer.valueOf(3), channels.get(3));
		assertEquals(4, ((SelectionCommand) commands.get(4)).getIndex());
	}

	@Test
	public void withoutSynchronizedViewersNothingIsSent()
	{
		// With a null target, taking control and sending must not throw, and isReady stays false.
		ViewerCommandSender sender = new ViewerCommandSender(null);
		sender.setTakeControl(true);
		sender.sendInt(-1, 1);
		assertFalse(sender.isConnected());
		assertFalse(sender.isReady());
	}
}
