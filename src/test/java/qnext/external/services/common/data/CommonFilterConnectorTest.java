/*
 * Tests FilterConnector, which is given a target filter's name getter and input setter by method
 * name, a list of candidate classes, and an owner with a sink getter. Decoder, whose produce
 * returns the Frame that Viewer's setInput takes, connects, while Owner, which makes no Frame,
 * does not. The shared calls list records the order of setup and teardown calls on both filters.
 */
package qnext.external.services.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import qnext.external.services.lib.command.core.Filter;

public class CommonFilterConnectorTest {

	/**
	 * Static and shared by both filters so that one list holds the order of calls across them; the
	 * first test clears it before use.
	 */
	static final List<String> calls = new ArrayList<String>();

	public static class Frame {
	}

	public static class Sink {
	}

	/** The filter to be fed: takes a Frame, hands out its name. */
	public static class Viewer implements Filter {
		public Frame input;

		public void setInput(Frame frame) {
			input = frame;
		}

		public String getName() {
			return "viewer";
		}

		public void attach() {
			calls.add("viewer.attach");
		}

		public void detach() {
			calls.add("viewer.detach");
		}

		public void release() {
			calls.add("viewer.release");
		}
	}

	/** A generator candidate: makes Frames, for the named filter and the owner's sink. */
	public static class Decoder implements Filter {
		public Frame produce() {
			return new Frame();
		}

		public void setTarget(String name) {
			calls.add("decoder.target=" + name);
		}

		public void setSink(Sink owners) {
			calls.add("decoder.sink");
		}

		public void attach() {
			calls.add("decoder.attach");
		}

		public void detach() {
			calls.add("decoder.detach");
		}

		public void release() {
			calls.add("decoder.release");
		}
	}

	public static class Owner {
		public Sink getSink() {
			return new Sink();
		}
	}

	@Test
	public void feedsTheFilterFromAGeneratedIntermediateAndTearsBothDown() {
		calls.clear();
		FilterConnector connector = new FilterConnector();
		Viewer viewer = new Viewer();
		connector.registerAccessors(viewer, "getName", "setInput");
		connector.addCandidateClasses(new Class[] {Decoder.class});
		connector.setOwner(new Owner(), "getSink");

		assertTrue(connector.canConnect(viewer));
		assertTrue(connector.connect(viewer));
		assertNotNull(viewer.input);
		// The decoder is given the viewer's name and the owner's sink before it is attached.
		assertEquals("[decoder.target=viewer, decoder.sink, decoder.attach]", calls.toString());

		calls.clear();
		assertTrue(connector.disconnect(viewer));
		// Teardown detaches the decoder before the viewer, and releases the viewer before the
		// decoder.
		assertEquals("[decoder.detach, viewer.detach, viewer.release, decoder.release]", calls.toString());
		// the entries are gone: a second disconnect finds nothing
		assertFalse(connector.disconnect(viewer));
	}

	@Test
	public void noCandidateMakingTheInputMeansNoConnection() {
		FilterConnector connector = new FilterConnector();
		Viewer viewer = new Viewer();
		connector.registerAccessors(viewer, "getName", "setInput");
		connector.addCandidateClasses(new Class[] {Owner.class});
		assertFalse(connector.canConnect(viewer));
		assertFalse(connector.connect(viewer));
	}
}
