package com.zalrelix.comm.socket.nio;

import com.zalrelix.comm.common.ExceptionLogger;
import com.zalrelix.comm.common.IConfigService;
import com.zalrelix.comm.common.IHandler;
import com.zalrelix.comm.common.support.AbstractAcceptor;
import com.zalrelix.comm.util.NamedRunnable;
import com.zalrelix.comm.util.ThreadExecutor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acceptor for socket transport (TCP/IP). This class handles bind/unbind requests and hands
 * accepted connections over to its processors.
 */
public class ServerAcceptor extends AbstractAcceptor {

  /** Counter for instance ID generation. */
  private static final AtomicInteger instanceCounter = new AtomicInteger();

  /** Executor. */
  private final Executor executor;

  /** Synchronization lock. */
  private final Object lock = new Object();

  /**
   * Instance ID (used in thread names) which is used to differentiate threads between multiple
   * instances
   */
  private final int id = instanceCounter.getAndIncrement();

  /** Base thread name. */
  private final String threadName = "Comm-ServerAcceptor-" + id;

  /** Default configuration. */
  private ConfigServerAcceptor defaultConfig = new ConfigServerAcceptor();

  /** The registered local address(es) where this acceptor is listening to. */
  private final Map<SocketAddress, ServerSocketChannel> boundChannels =
      new ConcurrentHashMap<SocketAddress, ServerSocketChannel>();

  /** Queue containing unhandled bind requests. */
  private final Queue<RegistrationRequest> registrationQueue =
      new ConcurrentLinkedQueue<RegistrationRequest>();

  /** Queue containing unhandled unbind requests. */
  private final Queue<CancellationRequest> cancellationQueue =
      new ConcurrentLinkedQueue<CancellationRequest>();

  /** Array of processor threads for accepted sessions. */
  private final AcceptorProcessor[] processors;

  /** Processor count. */
  private final int processorCount;

  /** Reference to the selector instance (if not <code>null</code>, there is a thread running). */
  private volatile Selector selector;

  /** Primary selector loop. */
  private SelectorLoop selectorLoop;

  /** Temporary counter used to load-balance requests. */
  private int nextProcessorIndex = 0;

  /**
   * Instantiates a new server acceptor with a single processor, using {@link ThreadExecutor}.
   */
  public ServerAcceptor() {
    // A single processor.
    this(1, new ThreadExecutor());
  }

  /**
   * Constructor for {@link ServerAcceptor}.
   * 
   * @param processorCount the processor count
   * @param executor the threadpool executor
   */
  public ServerAcceptor(int processorCount, Executor executor) {

    if (processorCount < 1) {
      throw new IllegalArgumentException("Must have at least one processor");
    }

    // Only the initial default config gets TCP no-delay. A config set later through
    // setDefaultConfig replaces it.
    defaultConfig.getSessionConfig().setTcpNoDelay(true);
    this.executor = executor;
    this.processorCount = processorCount;

    processors = new AcceptorProcessor[processorCount];
    for (int i = 0; i < processorCount; i++) {
      // Thread names carry the instance id and index, e.g. "Comm-ServerAcceptorProcessor-0.1" for
      // the second processor of the first acceptor.
      processors[i] =
          new AcceptorProcessor("Comm-ServerAcceptorProcessor-" + id + "." + i, executor);
    }
  }

  /**
   * {@inheritDoc}
   * @throws IOException
   */
  @Override
  public void bind(SocketAddress addr, IHandler handler, IConfigService config) throws IOException {
    if (handler == null) {
      throw new NullPointerException("handler");
    }
    // A null address is allowed. ServerSocket.bind(null) then picks a free port and a local
    // address.
    if (addr != null && !(addr instanceof InetSocketAddress)) {
      throw new IllegalArgumentException("Unexpected address type: " + addr.getClass());
    }
    if (config == null) {
      config = getDefaultConfig();
    }

    RegistrationRequest request = new RegistrationRequest(addr, handler, config);

    // Start and enqueue happen under the same lock the loop holds when it decides to shut down.
    // This keeps the selector from being closed between ensureStarted() and wakeup().
    synchronized (lock) {
      ensureStarted();
      registrationQueue.add(request);
      // Wakes select() so the loop picks up the queued request.
      selector.wakeup();
    }

    // Wait for the request to be handled by the selector loop
    // The selector thread counts the latch down whether binding succeeds or fails. Its
    // IOException is then rethrown on this thread.
    awaitUninterruptibly(request.latch);
    if (request.exception != null) {
      throw request.exception;
    }
  }

  /**
   * Waits for the latch to reach zero, keeping the thread's interrupt status for the caller.
   * 
   * @param latch the latch to wait for
   */
  private static void awaitUninterruptibly(CountDownLatch latch) {
    boolean interrupted = false;
    try {
      for (;;) {
        try {
          latch.await();
          return;
        } catch (InterruptedException e) {
          interrupted = true;
        }
      }
    } finally {
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * If the selector loop is not already started, will lock and start the selector loop thread.
   * 
   * @throws IOException Signals that an I/O exception has occurred.
   */
  private void ensureStarted() throws IOException {
    // Callers already hold lock, and Java monitors are reentrant, so nesting is allowed.
    synchronized (lock) {
      if (selectorLoop == null) {
        // selector stays non-null while a loop runs. The loop sets it and selectorLoop back to
        // null when it stops.
        selector = Selector.open();
        selectorLoop = new SelectorLoop();

        executor.execute(new NamedRunnable(selectorLoop, threadName));
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void unbind(SocketAddress addr) {
    if (addr == null) {
      throw new NullPointerException("address");
    }

    CancellationRequest cancellation = new CancellationRequest(addr);
    synchronized (lock) {
      try {
        ensureStarted();
      } catch (IOException e) {
        // Starting the loop here lets the cancellation be answered. If the selector cannot be
        // opened, the address is reported as not bound.
        throw new IllegalArgumentException("Address not bound: " + addr);
      }
      cancellationQueue.add(cancellation);
      selector.wakeup();
    }

    awaitUninterruptibly(cancellation.latch);
    if (cancellation.error != null) {
      // refresh the stack trace to the calling thread
      cancellation.error.fillInStackTrace();
      // The error was created on the selector thread. fillInStackTrace() gives it this caller's
      // stack.
      throw cancellation.error;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void unbindAll() {
    // Works on a copy of the keys because each unbind removes its entry from boundChannels.
    List<SocketAddress> addresses = new ArrayList<SocketAddress>(boundChannels.keySet());
    for (SocketAddress address : addresses) {
      unbind(address);
    }
  }

  /**
   * Selects and load-balances the AcceptorProcessor to be used for an inbound session.
   * 
   * @return the next processor
   */
  private AcceptorProcessor selectNextProcessor() {
    // The index is reset before it would overflow, to a value with the same remainder, so the
    // rotation has no jump. With 3 processors, MAX_VALUE % 3 = 1, and both values pick processor
    // 1.
    if (nextProcessorIndex == Integer.MAX_VALUE) {
      nextProcessorIndex = Integer.MAX_VALUE % processorCount;
    }
    // Called only from the selector loop thread, so the counter is not locked.
    return processors[nextProcessorIndex++ % processorCount];
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ConfigServerAcceptor getDefaultConfig() {
    return defaultConfig;
  }

  /**
   * Sets the default {@link ConfigServerAcceptor} for sessions started by this acceptor.
   * 
   * @param defaultConfig
   */
  public void setDefaultConfig(ConfigServerAcceptor defaultConfig) {
    if (defaultConfig == null) {
      throw new NullPointerException("defaultConfig");
    }
    this.defaultConfig = defaultConfig;
  }

  /**
   * Initializes and registers all of the bind requests with this acceptor.
   */
  @SuppressWarnings("resource") // channel cleanup is done at exception cleanup or unbind
  private void processRegistrations() {
    if (registrationQueue.isEmpty())
      return;

    // Local copy, because the field is set to null when the loop stops.
    Selector selector = this.selector;

    for (;;) {
      RegistrationRequest request = registrationQueue.poll();
      if (request == null) {
        break;
      }

      ServerSocketChannel channel = null;
      try {
        channel = ServerSocketChannel.open();
        channel.configureBlocking(false);

        ConfigServerAcceptor config;
        // Configs of another type fall back to the default for socket options. request.config
        // itself is still passed to sessions and notifications.
        if (request.config instanceof ConfigServerAcceptor)
          config = (ConfigServerAcceptor) request.config;
        else
          config = getDefaultConfig();

        // Reuse-address and receive buffer size are set before bind, as ServerSocket requires for
        // them to apply to the bound socket.
        channel.socket().setReuseAddress(config.isReuseAddress());
        channel.socket().setReceiveBufferSize(config.getSessionConfig().getReceiveBufferSize());
        channel.socket().bind(request.address, config.getBacklog());
        // A null address or port 0 lets the system choose. The actual address is stored so the
        // map, the notification and a later unbind all use the real port.
        if (request.address == null || request.address.getPort() == 0) {
          // use the actual local address (with the assigned port)
          request.address = (InetSocketAddress) channel.socket().getLocalSocketAddress();
        }

        // The request is attached to the key so accepted connections can reach its handler, config
        // and address.
        channel.register(selector, SelectionKey.OP_ACCEPT, request);
        boundChannels.put(request.address, channel);
        getListenerSupport().fireServiceActivated(this, request.address, request.handler,
            request.config);
      } catch (IOException e) {
        request.exception = e;
      } finally {
        // The latch is released in every case so bind() never waits forever. The channel is closed
        // only after a failure.
        request.latch.countDown();

        if (channel != null && request.exception != null) {
          try {
            channel.close();
          } catch (IOException e) {
            ExceptionLogger.getInstance().log(e);
          }
        }
      }
    }
  }

  /**
   * Handles all of the unbind requests.
   */
  private void processCancellations() {
    if (cancellationQueue.isEmpty())
      return;

    Selector selector = this.selector;
    for (;;) {
      CancellationRequest request = cancellationQueue.poll();
      if (request == null) {
        break;
      }

      // Removing the entry first makes a second unbind of the same address fail with "Address not
      // bound".
      ServerSocketChannel channel = boundChannels.remove(request.address);

      try {
        if (channel == null) {
          request.error = new IllegalArgumentException("Address not bound: " + request.address);
        }

        else {
          SelectionKey key = channel.keyFor(selector);
          // The attached registration is kept so the deactivation event can carry its handler and
          // config.
          request.registration = (RegistrationRequest) key.attachment();
          key.cancel();
          selector.wakeup();
          channel.close();
        }
      } catch (IOException e) {
        ExceptionLogger.getInstance().log(e);
      } finally {
        request.latch.countDown();

        // The deactivation event fires whenever the address was found, even if closing the channel
        // threw.
        if (request.error == null) {
          getListenerSupport().fireServiceDeactivated(this, request.address,
              request.registration.handler, request.registration.config);
        }
      }
    }
  }

  /**
   * Binds asynchronously and handles communication, triggers notifications.
   */
  private class SelectorLoop implements Runnable {

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
      // The loop keeps its own reference because the field is set to null on shutdown.
      Selector selector = ServerAcceptor.this.selector;

      for (;;) {
        try {
          // Blocks until a channel is ready or bind()/unbind() call wakeup().
          int nKeys = selector.select();
          // Order per round: registrations, then accepted connections, then cancellations.
          processRegistrations();

          if (nKeys > 0) {
            processSelectedKeys(selector.selectedKeys());
          }

          processCancellations();

          // First check without the lock. It is repeated under lock because bind() or unbind() may
          // enqueue in between.
          if (selector.keys().isEmpty()) {
            synchronized (lock) {
              if (selector.keys().isEmpty() && registrationQueue.isEmpty()
                  && cancellationQueue.isEmpty()) {

                // nothing bound and nothing pending: stop the loop
                selectorLoop = null;
                try {
                  selector.close();
                } catch (IOException e) {
                  ExceptionLogger.getInstance().log(e);
                }

                finally {
                  // Set to null so the next bind() opens a new selector and starts a new loop.
                  ServerAcceptor.this.selector = null;
                }

                break;
              }
            }
          }
        }


        catch (IOException e) {
          // An I/O error does not end the loop. The one-second pause keeps a repeating error from
          // spinning the thread.
          ExceptionLogger.getInstance().log(e);
          try {
            Thread.sleep(1000);
          } catch (InterruptedException e1) {
            ExceptionLogger.getInstance().log(e1);
          }
        }
      }
    }

    private void processSelectedKeys(Set<SelectionKey> selectedKeys) throws IOException {
      for (Iterator<SelectionKey> i = selectedKeys.iterator(); i.hasNext();) {
        SelectionKey key = i.next();
        // The selector never clears its selected-key set itself, so each key is removed once
        // handled.
        i.remove();

        if (!key.isAcceptable()) {
          continue;
        }

        ServerSocketChannel ssc = (ServerSocketChannel) key.channel();

        SocketChannel ch = ssc.accept();

        // A non-blocking accept() returns null when no connection is pending.
        if (ch == null) {
          continue;
        }

        boolean success = false;
        try {
          RegistrationRequest req = (RegistrationRequest) key.attachment();

          NioSession session = new NioSession(ServerAcceptor.this, selectNextProcessor(),
              getListenerSupport(), req.config, ch, req.handler, req.address);

          // Filters are added in this order: the acceptor's chain, then the config's chain, then
          // the thread model.
          getFilterChainBuilder().apply(session.getFilterChain());
          req.config.getFilterChainBuilder().apply(session.getFilterChain());
          req.config.getThreadModel().apply(session.getFilterChain());

          // hand the session over to its processor
          session.getProcessor().addSession(session);

          success = true;
        } catch (Throwable t) {
          ExceptionLogger.getInstance().log(t);
        } finally {
          // Any failure, including runtime errors, closes the accepted channel.
          if (!success) {
            ch.close();
          }
        }

      }

    }
  }

  /**
   * Wrapper for bind requests.
   */
  private static class RegistrationRequest {

    /** The server address to bind to. */
    private InetSocketAddress address;

    /** The session/read handler. */
    private final IHandler handler;

    /** The configuration. */
    private final IConfigService config;

    /** The latch. */
    private final CountDownLatch latch = new CountDownLatch(1);

    /** The exception to be thrown at the waiting caller */
    private volatile IOException exception;

    /**
     * Instantiates a new registration request.
     * 
     * @param address the address
     * @param handler the handler
     * @param config the config
     */
    private RegistrationRequest(SocketAddress address, IHandler handler, IConfigService config) {
      // bind() already rejected other address types. A null address stays null until the selector
      // thread stores the bound address.
      this.address = (InetSocketAddress) address;
      this.handler = handler;
      this.config = config;
    }
  }

  /**
   * Wrapper for unbind requests.
   */
  private static class CancellationRequest {

    /** The server address to unbind. */
    private final SocketAddress address;

    /** The synchronization latch. */
    private final CountDownLatch latch = new CountDownLatch(1);

    /** Original registration request (for notification). */
    private RegistrationRequest registration;

    /** The exception. */
    private volatile RuntimeException error;

    /**
     * Instantiates a new cancellation request.
     * 
     * @param addr the addr
     */
    private CancellationRequest(SocketAddress addr) {
      this.address = addr;
    }
  }
}
