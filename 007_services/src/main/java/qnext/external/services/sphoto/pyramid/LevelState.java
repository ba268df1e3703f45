/*
 * Tracks a current and a target value, with isReached true once they are equal, plus a lower bound
 * and a base that isWithinScale tests against each other.
 */
package qnext.external.services.sphoto.pyramid;

public class LevelState
{
	public LevelState()
	{
		myCurrent = 0;
		myTarget = 0;
	}

	public int getCurrent()
	{
		return myCurrent;
	}

	public void setCurrent(int i)
	{
		myCurrent = i;
	}

	public int getTarget()
	{
		return myTarget;
	}

	public void setTarget(int i)
	{
		myTarget = i;
	}

	public boolean isReached()
	{
		return myCurrent == myTarget;
	}

	public int getLowerBound()
	{
		return myLowerBound;
	}

	public void setLowerBound(int i)
	{
		myLowerBound = i;
	}

	public int getBase()
	{
		return myBase;
	}

	public void setBase(int i)
	{
		myBase = i;
	}

	public void copyFrom(LevelState copyFrom)
	{
		this.setLowerBound(copyFrom.getLowerBound());
		this.setBase(copyFrom.getBase());
		this.setTarget(copyFrom.getTarget());
		this.setCurrent(copyFrom.getCurrent());
	}

	public boolean isWithinScale()
	{
		// True only when base <= lowerBound < floor(base * 1.414); with base 100 the limit is 141,
		// so 100 to 140 pass and 141 fails.
		if ((myLowerBound < myBase) || (myLowerBound >= Math.floor(myBase * 1.414)))
		{
			return false;
		}

		return true;
	}

	private int myCurrent = 0;

	private int myTarget = 0;

	private int myLowerBound;

	private int myBase;
}
