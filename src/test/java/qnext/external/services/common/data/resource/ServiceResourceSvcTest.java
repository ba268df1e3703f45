/*
 * Tests how ServiceResource.getNodeByDuid obtains nodes from its send group. ServerTree is a
 * Sender whose loadRoot counts its calls and builds, registers and initializes a root with one
 * child, and Resource returns that tree. The tests show the root loaded once and then reused, a
 * request for an unknown duid blocking until a node with that duid is registered and initialized,
 * and a node whose type a NodeResolver reports being created and passed to the sender's source.
 */
package qnext.external.services.common.data.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.zalrelix.service.resource.DataRequest;
import com.zalrelix.service.resource.IDataSession;

import qnext.external.services.common.data.DataVersion;
import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.node.AbstractNode;
import qnext.external.services.common.data.node.DataRecord;
import qnext.external.services.common.data.node.NodeCache;
import qnext.external.services.common.data.node.RootNode;
import qnext.external.services.common.data.node.SearchResultsNode;
import qnext.external.services.common.data.send.Sender;

public class ServiceResourceSvcTest {

	/** A server-side tree that builds its root on demand. */
	static class ServerTree extends Sender {
		int loads = 0;

		ServerTree() {
			init();
		}

		public boolean beginUpdate() {
			return true;
		}

		public void endUpdate() {
		}

		/**
		 * Registers the root before marking it initialized, and wraps any exception from
		 * createRoot in an unchecked one, since loadRoot declares none.
		 */
		public void loadRoot() {
			loads++;
			try {
				RootNode root = createRoot();
				root.getChildList().addChild(new DataRecord(SearchResultsNode.SEARCH_TUID, new Duid(77), DataVersion.getZero()), -1);
				registerNode(root);
				root.setInitialized(true);
			} catch (Exception e) {
				throw new IllegalStateException(e.toString());
			}
		}
	}

	static class Resource extends ServiceResource {
		final ServerTree tree = new ServerTree();

		public String getNodeName(ServiceNode node) {
			return "node";
		}

		public Sender getSendGroup() {
			return tree;
		}

		protected IDataSession openSession(Duid duid, DataRequest[] requests) {
			return null;
		}
	}

	@Test
	public void rootIsLoadedOnDemandAndFetchedThroughTheQueue() throws Exception {
		Resource resource = new Resource();
		// The first request makes the tree load its root, as the loads count shows.
		AbstractNode root = resource.getNodeByDuid(RootNode.ROOT_DUID);
		assertTrue(root instanceof RootNode);
		assertEquals(1, resource.tree.loads);
		// a second request reuses the loaded root
		assertSame(root, resource.getNodeByDuid(RootNode.ROOT_DUID));
		assertEquals(1, resource.tree.loads);
		assertEquals(1, resource.getRoot().getChildCount());
	}

	@Test
	public void requestWaitsForANodeThatArrivesLater() throws Exception {
		final Resource resource = new Resource();
		resource.tree.loadRoot();
		final Duid duid = new Duid(4242);
		final AbstractNode[] got = new AbstractNode[1];
		// getNodeByDuid runs in its own thread; the sleep gives it time to start waiting, and the
		// null result shows no node came back yet.
		Thread requester = new Thread() {
			public void run() {
				try {
					got[0] = resource.getNodeByDuid(duid);
				} catch (ServiceException e) {
				}
			}
		};
		requester.start();
		Thread.sleep(50);
		assertNull(got[0]);
		SearchResultsNode node = new SearchResultsNode(new qnext.external.services.common.data.node.NodeContext(duid, null, null, resource.tree));
		// Registering and then initializing the node lets the waiting request return, and the join
		// timeout keeps the test from hanging if it never does.
		resource.tree.registerNode(node);
		node.setInitialized(true);
		requester.join(2000);
		assertSame(node, got[0]);
	}

	@Test
	public void nodeTheResolverKnowsIsCreatedOnRequestAndFilledByTheSource() throws Exception {
		final Sender sender = new Sender();
		sender.init();
		final Duid known = new Duid(77);
		sender.getDuidParentNodeRelation().setListener(new qnext.external.services.common.data.node.NodeResolver() {
			public qnext.external.services.common.data.Tuid findNodeType(Duid duid) {
				return known.equals(duid) ? SearchResultsNode.SEARCH_TUID : null;
			}

			public String findNodeTitle(Duid duid) {
				return null;
			}
		});
		final java.util.List handled = new java.util.ArrayList();
		// The source records each item it gets and marks it initialized, so a request that waits
		// for initialization can return.
		sender.setSource(new qnext.external.services.lib.command.core.ItemHandler() {
			public boolean handleItem(Object item) {
				handled.add(item);
				((AbstractNode) item).setInitialized(true);
				return true;
			}
		});
		ServiceResource resource = new Resource() {
			public Sender getSendGroup() {
				return sender;
			}
		};
		// the root is loaded through the sender and handed to its source first
		assertTrue(resource.getNodeByDuid(RootNode.ROOT_DUID) instanceof RootNode);
		AbstractNode node = resource.getNodeByDuid(known);
		assertTrue(node instanceof SearchResultsNode);
		assertSame(node, sender.duidToNode(known));
		// Two items reached the source: the root first, then the node made from the resolver's
		// type.
		assertEquals(2, handled.size());
		assertSame(node, handled.get(1));
	}
}
