/*
 * Checks TileTask as the subscriber of a Subscription put on a RequestQueue. The stub sender
 * answers each active subscription inside onNodeEvent, so the task's state is final when enqueue
 * returns. An ImageRectUniTile finishes the task with that node as its result and is followed by
 * an inactive subscription for the same Duid; a BinaryTile leaves the task unfinished with a null
 * result.
 */
package qnext.external.services.sphoto.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.Subscription;
import qnext.external.services.common.data.node.AbstractNode;
import qnext.external.services.common.data.node.NodeContext;
import qnext.external.services.common.data.queue.RequestQueue;
import qnext.external.services.common.data.send.Sender;
import qnext.external.services.lib.async.task.result.AsyncResult;
import qnext.external.services.sphoto.pyramid.node.BinaryTile;
import qnext.external.services.sphoto.pyramid.node.ImageRectUniTile;

/**
 * The web server asking the photo tree for a photo's info node before it serves the photo.
 */
public class SphotoTileTaskTest
{
	/** Answers each active subscription at once with the node it was given. */
	private static class AnsweringSender extends Sender
	{
		/**
		 * Every subscription seen, active and inactive, in arrival order; index 0 is the request
		 * and index 1 the release.
		 */
		final List subscriptions = new ArrayList();
		/**
		 * Must be set before enqueue, because the answer is delivered during it.
		 */
		AbstractNode answer;

		public boolean beginUpdate() { return true; }
		public void endUpdate() { }
		public AbstractNode duidToNode(Duid duid) { return null; }
		public void loadRoot() { }

		/**
		 * Records first, so inactive subscriptions are counted even though they get no answer.
		 */
		public void onNodeEvent(Subscription subscription)
		{
			subscriptions.add(subscription);
			// Only an active subscription is answered; the release is just recorded.
			if (subscription.isActive())
				subscription.getFilter().accept(new AsyncResult(answer));
		}
	}

	@Test
	public void photoInfoNodeFinishesTheTaskAndIsReleased()
	{
		AnsweringSender sender = new AnsweringSender();
		// The same Duid 42 names both the subscription and the answered node, which the release
		// must repeat.
		Duid duid = new Duid(42L);
		sender.answer = new ImageRectUniTile(new NodeContext(duid, null, null, null));
		RequestQueue queue = new RequestQueue();
		TileTask task = new TileTask(queue, sender);

		queue.enqueue(sender, new Subscription(duid, task, true));

		assertTrue(task.isDone());
		assertSame(sender.answer, task.getResult());
		// Subscribed once, then the delivered node is released.
		assertEquals(2, sender.subscriptions.size());
		Subscription release = (Subscription) sender.subscriptions.get(1);
		assertFalse(release.isActive());
		assertEquals(duid, release.getDuid());
	}

	@Test
	public void anyOtherNodeLeavesTheTaskWaiting()
	{
		AnsweringSender sender = new AnsweringSender();
		sender.answer = new BinaryTile(new NodeContext(new Duid(7L), null, null, null));
		RequestQueue queue = new RequestQueue();
		TileTask task = new TileTask(queue, sender);

		queue.enqueue(sender, new Subscription(new Duid(7L), task, true));

		// A BinaryTile is delivered the same way yet does not finish the task.
		assertFalse(task.isDone());
		assertNull(task.getResult());
	}
}
