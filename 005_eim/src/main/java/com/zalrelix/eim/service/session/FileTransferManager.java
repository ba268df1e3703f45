/*
 * Drives file transfers in both directions over a single FileTransferRegistry keyed by TransferKey
 * (peer user, session token, direction flag). Outgoing sessions start in startUpload, which sends
 * the file list with a fresh token. onSessionCreated then announces files one at a time, and
 * handleOffer opens the requested file and hands an UploadTask to the listener. Incoming sessions
 * are registered by onTransferAccepted and answered through respondToSession. onDownloadOffer
 * checks the offered file and sends the accept packet, then runs a DownloadTask whose
 * ProgressListener reports progress back to the registry. Handlers rebuild keys from packet fields
 * and route failures to failSession.
 */
package com.zalrelix.eim.service.session;

import com.zalrelix.comm.EventTransferProgress;
import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.comm.filter.codec.ProtocolCodecException;
import com.zalrelix.comm.http.CancelledTransferException;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.IEIMIdentify;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.transfer.SharedFile;
import com.zalrelix.eim.model.transfer.TransferException;
import com.zalrelix.eim.model.transfer.TransferKey;
import com.zalrelix.eim.model.transfer.TransferProgressListener;
import com.zalrelix.eim.service.packet.ActionPacket;
import com.zalrelix.eim.service.packet.FileTransfer;
import com.zalrelix.eim.service.packet.FileTransferInfoPacket;
import com.zalrelix.eim.service.packet.FileTransferSessionPacket;
import com.zalrelix.eim.service.packet.SessionEvent;
import com.zalrelix.eim.service.packet.ProtocolSession;
import com.zalrelix.eim.service.packet.StateUpdate;
import com.zalrelix.eim.service.session.transfer.FileEntry;
import com.zalrelix.eim.service.session.transfer.FileTransferRegistry;
import com.zalrelix.eim.service.session.transfer.FileTransferSession;
import com.zalrelix.eim.service.session.transfer.LocalSharedFile;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

/**
 * Keeps no session state outside the registry field: every lookup, state change and failure report
 * for a transfer goes through sessions, so handlers on different threads meet only there.
 */
final class FileTransferManager extends LoggingComponent {

  /** Characters allowed in a transfer token. */
  private static final String TOKEN_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"; //$NON-NLS-1$

  /** Shared random. */
  private final Random random = new Random();

  /** Manages session operations. */
  private final FileTransferRegistry sessions = new FileTransferRegistry();

  public FileTransferManager(IdentityManager sessions,
                             ClientSettings      owner,
                             MainConnector  tansport,
                             IdentifyListener       callback,
                             StatusListener        listener,
                             ProtocolSession       factory,
                             AbstractSession       session) {

    // The sessions parameter is an IdentityManager handed to the superclass, not the registry
    // field of the same name; YIM_FT tags this component's log output.
    super(EIMLogger.LogModule.YIM_FT, sessions, owner, tansport, callback,
          listener, session, factory);
  }

  // ----------------------------------------------------------------------------
  // Server and client events
  // ----------------------------------------------------------------------------

  /**
   * Start new outgoing filetransfer session.
   *
   * <p>
   * When creating a new transfer application sends new identification token
   * for further transfer of the files in this session.
   *
   * @param endPoint             user of the other side
   * @param message              text message to send on create
   * @param files                files to send
   * @param listener             listener will be attached to all operations
   *                             in this session
   *
   * @throws IOException         if session could not started.
   */
  public final TransferKey startUpload(UidUser     endPoint,
                                             String             message,
                                             Set            files,
                                             TransferListener        listener)
    throws IOException {

    // Each path that sends packets (startUpload, sendNextFile, applyAction, startDownload) calls
    // validateCookies before doing anything else.
    validateCookies();
    // The flag false is the one onSessionCreated, handleOffer and onSessionEvent use when they
    // rebuild this key from the peer's packets.
    TransferKey key = new TransferKey(endPoint, generateToken(), false);
    // The session is registered before any packet is sent, so the catch blocks below can mark it
    // failed by key.
    FileTransferSession transfer = sessions.createSession(key, message,
                                                                files, listener);
    try {
      // Send create session action
      ActionPacket action =
        callback.createFileListPacket(transfer.getUser(),
                                 transfer.getMessage(),
                                 transfer.getToken(),
                                 transfer.getFiles());
      // The relay address is resolved only after the file-list packet is sent; a resolution
      // failure still fails the session and reaches the caller.
      requestBuilder.sendPacket(action);
      String relayHost = resolveRelayAddress();
      sessions.updateRelayHost(transfer.getTransferKey(), relayHost);

      return key;
    } catch (IOException ex) {
      logErrorWithMessage("IO error in FT session " + transfer, ex); //$NON-NLS-1$
      sessions.failSession(transfer.getTransferKey(), ex);

      throw ex;
    } catch (Throwable e) {
      logError(e);
      sessions.failSession(transfer.getTransferKey(), e);

      throw new RuntimeException(e);
    }
  }


  /**
   * Accepts the created session and sends its first file.
   */
  public void onSessionCreated(FileTransferSessionPacket session) {
    // The peer's reply carries the token from startUpload, so this key matches the session it
    // created.
    TransferKey key = new TransferKey(session.getSender(), session.getFtIdToken(), false);
    try {
      // The session must be accepted in the registry before the first file is announced; any
      // failure in either step fails the whole session and is not passed to the caller.
      sessions.acceptSession(key);
      sendNextFile(key);
    } catch (Throwable exception) {
      logError(exception);
      sessions.failSession(key, exception);
    }
  }

  /**
   * Sends the next file of the session.
   */
  public void sendNextFile(TransferKey key) {
    validateCookies();
    try {
      FileTransferSession session = sessions.getSession(key);
      // A null entry means the session has no files left to announce; the method returns without
      // changing the session state.
      FileEntry entry = sessions.nextFile(key);
      if (null == entry) {
        logInfo("No more files to transfer in session: " + key); //$NON-NLS-1$
        return;
      }
      // Copies the session-wide listener onto the entry so that per-file progress reaches the same
      // listener.
      entry.setListener(session.getListener());
      // Send file info action
      ActionPacket info =
        callback.createFileInfoPacket(session.getUser(),
                                        session.getToken(),
                                        entry.getSharedFile().getName(),
                                        entry.getRelayHost());
      // The file is registered only after its info packet has been sent, so a send failure never
      // leaves a registered file behind.
      requestBuilder.sendPacket(info);
      sessions.registerFile(session.getTransferKey(), entry.getSharedFile().getName());
    } catch (Throwable exception) {
      logError(exception);
      sessions.failSession(key, exception);
    }
  }

  /**
   * Opens the requested file and schedules its upload.
   */
  public void handleOffer(FileTransfer session) {
    // The peer requests one named file of an outgoing session; the relay token from its packet is
    // stored on the entry and later becomes part of the upload URL in performUpload.
    TransferKey key = new TransferKey(session.getSender(), session.getIdToken(), false);
    String fileName = session.getFileName();
    try {
      FileEntry entry = sessions.openFile(key, fileName);
      entry.setRelayToken(session.getRelayToken());
      scheduleUpload(key, fileName);
    } catch (TransferException exception) {
      logError(exception);
      sessions.failSession(key, fileName, exception);
    }
  }

  /**
   * Cancel transfer session for specified file.
   */
  void cancelSession(TransferKey key, String fileName)
    throws TransferException, IOException {

    FileTransferSession session = sessions.getSession(key);
    FileTransferSession.State state = session.getState();
    // An active outgoing session is answered with FT_REJECT and an active incoming one with
    // FT_CANCEL. Both pass applyAction's checks: reject requires an outgoing active session, and
    // cancel accepts an active session that is not outgoing.
    if (state.isActive()) {
      // 4 rejects, 2 cancels
      applyAction(key, session.isOutgoing() ? FileTransferSessionPacket.FT_REJECT : FileTransferSessionPacket.FT_CANCEL);
    } else if (state.isCancellable()) {
      stopSession(session.getTransferKey());
    } else if (false == state.isStopped() && state != FileTransferSession.State.Cancelling) {
      logInfo("Invalid state for cancel: " + state); //$NON-NLS-1$
    }
  }

  /**
   * Cancel all sessions.
   */
  void cancelAll() {
    // A TransferException for one key is logged and the loop goes on. The first IOException
    // removes that key and ends the sending loop, and the second loop then removes every remaining
    // key from the registry without sending packets.
    Set keys = sessions.getSessions();
    if (debugEnabled) {
      logDebug("Cancel all FT sessions: " + keys.size()); //$NON-NLS-1$
    }
    Iterator iterator = keys.iterator();
    while (iterator.hasNext()) {
      TransferKey key = (TransferKey) iterator.next();
      try {
        cancelSession(key, null);
      } catch (TransferException exception) {
        logError(exception);
      } catch (IOException exception) {
        logError(exception);
        sessions.removeSession(key);
        break;
      }
    }
    while (iterator.hasNext()) {
      sessions.removeSession((TransferKey) iterator.next());
    }
  }

  // ----------------------------------------------------------------------------
  // File sender
  // ----------------------------------------------------------------------------

  /**
   * Starts threaded upload.
   */
  void scheduleUpload(TransferKey session, String expectedFileName) {
    // The task does no work until its run method is called by whoever receives it through
    // listener.onIdentify; run then calls performUpload.
    UploadTask task = new UploadTask(session, expectedFileName);
    listener.onIdentify(task);
  }

  /**
   * Uploads the given file of the session.
   */
  private void performUpload(TransferKey session, String expectedFileName) {
    try {
      FileTransferSession transfer = sessions.getSession(session);
      // The entry is found by the file name the peer asked for in handleOffer.
      FileEntry entry = transfer.getFileEntry(expectedFileName);

      // The entry's relay token becomes the encoded {1} argument of the send pattern, and the
      // relay host becomes {0}.
      URL url = buildTransferUrl(entry.getRelayToken(),
                                 entry.getRelayHost(),
                                 owner.getLoginUid(), session.getUser(), true);

      File file = entry.getSharedFile().getLocalFile();
      if (debugEnabled) {
        logDebug("-> Start upload: " + file + "' to '" + url + '\''); //$NON-NLS-1$ //$NON-NLS-2$
      }
      // Each upload gets a new transport from responseHandler, and the ProgressListener ties its
      // progress events to this session and file.
      AbstractHttpTransport transport = responseHandler.createMethod();
      ProgressListener tpl = new ProgressListener(session, expectedFileName);
      transport.downloadResumable(file, url, cookies, tpl);
      if (debugEnabled) {
        logDebug("<- Finish upload: \n\t'" + file + "' to\n\t'" + url + '\''); //$NON-NLS-1$ //$NON-NLS-2$
      }
      // Reached only when the transfer call returns normally; the whole session is then completed
      // in the registry.
      sessions.completeSession(session);
    } catch (CancelledTransferException ex) {
      if (debugEnabled) {
        logDebug("<- Upload is cancelled: " + expectedFileName); //$NON-NLS-1$
      }
    } catch (Throwable ex) {
      logError(ex);
      sessions.failSession(session, expectedFileName, ex);
    }
  }

  /**
   * This inner class upload files.
   */
  private class UploadTask
    implements IdentifiedRunnable {

    /**
     * Key of the session the upload belongs to.
     */
    private final TransferKey session;

    /**
     * Holds the file name passed from scheduleUpload, which performUpload uses to find the entry.
     */
    private final String sessionId;

    public UploadTask(TransferKey session, String sessionId) {
      this.session = session;
      this.sessionId = sessionId;
    }

    public void run() {
      performUpload(session, sessionId);
    }

    //
    // Common
    //

    public String getName() {
      // The key's string is the task's identity for the listener; DownloadTask names itself the
      // same way.
      return session.toString();
    }

    public String toString() {
      return getName();
    }

  } // class: UploadTask

  /**
   * Sets file to the session.
   */
  public void setSessionFile(TransferKey session, File targetFile) {
    try {
      // An unknown session becomes an unchecked IllegalStateException, while attachListener only
      // logs the same case.
      sessions.getSession(session).setLocalFile(targetFile);
    } catch (TransferException ex) {
      throw new IllegalStateException(ex);
    }
  }

  // ----------------------------------------------------------------------------
  // File receiver
  // ----------------------------------------------------------------------------

  /**
   * Registers an incoming transfer session.
   */
  public final void onTransferAccepted(FileTransferSessionPacket packet) {
    // Packets whose isY7 returns false are ignored without any log or registry change.
    if (packet.isY7()) {
      // The flag true is the one onDownloadOffer uses to find this session again when the file
      // offer arrives.
      TransferKey key = new TransferKey(packet.getSender(), packet.getFtIdToken(), true);
      FileTransferSession session = sessions.createSession(key, packet.getText(), packet.getEntries());
      try {
        // The key is attached to the packet before delivery, so whoever receives the packet from
        // sessionStore can address this session in respondToSession or attachListener.
        packet.setTransferInfo(key);
        String relayHost = null; // used when initiating session
        sessions.updateRelayHost(session.getTransferKey(), relayHost);
        // The packet is delivered only after the session and its relay host are in the registry; a
        // TransferException fails the session and stops delivery.
        sessionStore.deliver(packet);
      } catch (TransferException exception) {
        logError(exception);
        sessions.failSession(key, exception);
      }
    }
  }

  void respondToSession(TransferKey session, String fileName, boolean reject)
    throws IOException {

    // 4 rejects, 3 accepts
    applyAction(session, reject ? FileTransferSessionPacket.FT_REJECT : FileTransferSessionPacket.FT_ACCEPT);
  }

  /**
   * Apply some operations to the session: 2 cancels, 3 accepts, 4 rejects.
   */
  private void applyAction(TransferKey key, int action)
    throws IOException {

    // Checks come first, then the packet is sent, then the registry is updated, so an invalid
    // request sends nothing and a failed send leaves no new state.
    validateCookies();
    try {
      FileTransferSession session = sessions.getSession(key);
      FileTransferSession.State state = session.getState();
      // Accept and reject need an outgoing, active session. Cancel needs a cancellable state, or
      // an active session that is not outgoing. IllegalArgumentException from these checks is not
      // caught here, so it reaches the caller without failing the session.
      switch (action) {
        case FileTransferSessionPacket.FT_ACCEPT:
        case FileTransferSessionPacket.FT_REJECT:
          String op = FileTransferSessionPacket.FT_REJECT == action
              ? "Reject" : "Accept"; //$NON-NLS-1$ //$NON-NLS-2$
          if (false == session.isOutgoing()) {
            throw new IllegalArgumentException("Cannot " + op + " output session: " + session); //$NON-NLS-1$ //$NON-NLS-2$
          }
          if (false == state.isActive()) {
            throw new IllegalArgumentException("Invalid state for " + op + " of: " + session); //$NON-NLS-1$ //$NON-NLS-2$
          }
          break;
        case FileTransferSessionPacket.FT_CANCEL:
          boolean cancellable = state.isCancellable() ||
            (state.isActive() && false == session.isOutgoing());
          if (false == cancellable) {
            throw new IllegalArgumentException("Invalid state for cancel of: " + //$NON-NLS-1$
                session);
          }
          break;
        default:
          throw new IllegalArgumentException("Invalid FT action: " + action); //$NON-NLS-1$
      }
      // Send the action packet and update the session state
      ActionPacket schedule =
        callback.createFileActionPacket(action, session.getUser(),
                                     key.getToken());
      requestBuilder.sendPacket(schedule);

      // The registry changes only after a successful send: accept and reject move the session to a
      // new state, while cancel removes it entirely.
      switch (action) {
        case FileTransferSessionPacket.FT_ACCEPT:
          sessions.acceptSession(key);
          break;
        case FileTransferSessionPacket.FT_REJECT:
          sessions.rejectSession(key);
          break;
        case FileTransferSessionPacket.FT_CANCEL:
          sessions.removeSession(key);
          break;
      }
    } catch (IOException ex) {
      logError(ex);
      sessions.failSession(key, ex);

      throw ex;
    } catch (TransferException ex) {
      logError(ex);
      sessions.failSession(key, ex);
    }
  }

  /**
   * Start file download after got necessary information from the
   * server.
   */
  public void onDownloadOffer(FileTransferInfoPacket session) {
    // The session token and the flag true match the key created in onTransferAccepted.
    TransferKey key = new TransferKey(session.getSender(), session.getTokenSession(), true);
    String fileName = session.getFileName();
    try {
      FileEntry entry = sessions.getSession(key).getCurrentFile();
      SharedFile retrieved = entry.getSharedFile();
      // The expected file is built from the packet's name with size 1, and SharedFile.equals
      // decides the match; a mismatch throws and fails only this file in the catch below.
      SharedFile expected = new SharedFile(fileName, 1L);
      if (false == retrieved.equals(expected)) {
        throw new IllegalStateException("Get transfer: " + //$NON-NLS-1$
            entry.getFileName() + ", exprected: " + fileName); //$NON-NLS-1$
      }
      // The server-supplied URL is stored for DownloadTask's probe and download, and the file
      // token for startDownload's accept packet.
      entry.setUrl(session.getUrl());
      entry.setRelayToken(session.getTokenFile());
      sessions.registerFile(key, fileName);

      startDownload(key, entry);
    } catch (Throwable ex) {
      logError(ex);
      sessions.failSession(key, fileName, ex);
    }
  }

  /**
   * Start downloading file.
   *
   * @param key                   file transfer session for all files
   * @param entry                 file transfer entry for file
   */
  private final void startDownload(TransferKey key, FileEntry entry) {
    validateCookies();
    // The file name is the name used for the registry calls and for the download task.
    String fileName = entry.getFileName();
    try {
      ActionPacket remove =
        callback.createFileAcceptPacket(key.getUser(),
                                    entry.getSharedFile().getName(),
                                    key.getToken(), entry.getRelayToken());
      // The accept packet carries the relay token set in onDownloadOffer; the file is opened in
      // the registry only after it has been sent.
      requestBuilder.sendPacket(remove);
      sessions.openFile(key, fileName);
    } catch (Throwable ex) {
      logError(ex);
      sessions.failSession(key, fileName, ex);
      // On failure no download task is created, and the file is marked failed.
      return;
    }
    // The task is handed to the listener the same way as uploads in scheduleUpload.
    DownloadTask task = new DownloadTask(entry, key, fileName);
    listener.onIdentify(task);
  }

  /**
   * Notify about state changes for the transfer sessions.
   */
  public void onSessionEvent(SessionEvent event) {
    // Each packet type stores the session token in a differently named field; fileName holds that
    // token, not a file name.
    UserUid user;
    String fileName;
    if (event instanceof FileTransferSessionPacket) {
      FileTransferSessionPacket packet = (FileTransferSessionPacket) event;
      user = packet.getSender();
      fileName = packet.getFtIdToken();
    } else if (event instanceof FileTransfer) {
      FileTransfer packet = (FileTransfer) event;
      user = packet.getSender();
      fileName = packet.getIdToken();
    } else if (event instanceof FileTransferInfoPacket) {
      FileTransferInfoPacket packet = (FileTransferInfoPacket) event;
      user = packet.getSender();
      fileName = packet.getTokenSession();
    } else {
      // Any other event type is refused before the switch and never touches the registry.
      throw new IllegalArgumentException("Unexpected event: " + event); //$NON-NLS-1$
    }
    switch (event.getEvent()) {
      // Cancellation is applied by user and token, whatever the direction. Rejection and error
      // rebuild the key with the flag false used for sessions created by startUpload.
      case FTSessionCancelled:
        sessions.cancelUser(user, fileName);
        break;
      case FTSessionRejected:
        TransferKey session = new TransferKey(user, fileName, false);
        sessions.rejectSession(session);
        break;
      case FTSessionError:
        session = new TransferKey(user, fileName, false);
        sessions.failSession(session, (Throwable) null);
        break;
      default:
        throw new IllegalArgumentException("Invalid FT event action: " + event.getEvent()); //$NON-NLS-1$
    }
  }

  /**
   * Cancels all transfers of users that went offline.
   */
  public void cancelOfflineTransfers(StateUpdate su) {
    // Only users whose presence is OFFLINE are affected; cancelUser(user) then acts on all of that
    // user's sessions.
    Iterator it = su.getUsers().iterator();
    while (it.hasNext()) {
      BuddyStatus state = (BuddyStatus) it.next();
      if (state.getState().getState() == PresenceState.OFFLINE) {
        UserUid user = state.getUid();
        if (debugEnabled) {
          logDebug("Cancel all FT for " + user + " on state " + state.getState().getState());
        }
        sessions.cancelUser(user);
      }
    }
  }

  /**
   * This inner class downloads files.
   */
  private class DownloadTask
    implements IdentifiedRunnable {

    /** File to download. */
    private final FileEntry transfer;

    /** Session for file. */
    private final TransferKey session;
    /**
     * Holds the file name passed from startDownload and used for progress and failure reports.
     */
    private final String sessionId;

    public DownloadTask(FileEntry entry, TransferKey session,
                        String sessionId) {
      this.transfer = entry;
      this.session = session;
      this.sessionId = sessionId;
    }

    public void run() {
      try {
        // Probe the URL first
        URL url = transfer.getUrl();
        // The URL is probed with a separate request first. ProtocolException extends IOException,
        // so it must be caught first; it is only logged.
        AbstractHttpTransport transport = responseHandler.createMethod();
        try {
          transport.execute(url, cookies);
        } catch (ProtocolException ex) {
          logInfo(ex.toString());
        } catch (IOException ex) {
          // Probe errors are ignored for HttpTransport only
          if (false == transport instanceof HttpTransport) {
            throw ex;
          }
        }
        ProgressListener tpl = new ProgressListener(session, sessionId);
        downloadFile(url, transfer.getSharedFile(), tpl);
        // After a finished file, a session the registry still reports as active gets an offer
        // packet sent to the peer; otherwise the session is closed.
        if (sessions.isActive(session)) {
          ActionPacket invite = callback.createFileOfferPacket(session.getUser(), session.getToken());
          requestBuilder.sendPacket(invite);
        } else {
          sessions.closeSession(session);
        }
      } catch (CancelledTransferException ex) {
        if (debugEnabled) {
          logDebug("<- Download is cancelled: " + transfer.getSharedFile()); //$NON-NLS-1$
        }
      } catch (IOException ex) {
        logError(ex);
        try {
          // Short pause before the failure is reported
          Thread.sleep(1000L);
        } catch (InterruptedException exx) {
          logError(exx);
        }
        sessions.failSession(session, sessionId, ex);
      } catch (Throwable ex) {
        logError(ex);
        sessions.failSession(session, sessionId, ex);
      }
    }

    //
    // Common
    //

    public String getName() {
      return session.toString();
    }

    public String toString() {
      return getName();
    }

  } // class: DownloadTask

  /**
   * Attach listener to the session.
   */
  public void attachListener(TransferKey session, TransferListener listener) {
    // An unknown session is only logged; the listener is silently not attached.
    try {
      sessions.getSession(session).setListener(listener);
    } catch (TransferException exception) {
      logError(exception);
    }
  }

  /** Acknowledge received file. */
  public void sendDownloadResponse(FileTransferInfoPacket session) {
    // A send failure is only logged; the registry is not consulted or changed.
    ActionPacket removal =
      callback.createDownloadResponsePacket(session.getSender(),
                                  session.getTokenSession());
    try {
      requestBuilder.sendPacket(removal);
    } catch (IOException ex) {
      logError(ex);
    }
  }

  /**
   * Stop pending session.
   */
  private void stopSession(TransferKey session)
    throws IOException {

    // A session that is already cancelling is left alone. A stopped one is dropped from the
    // registry without any packet.
    try {
      FileTransferSession transfer = sessions.getSession(session);
      FileTransferSession.State state = transfer.getState();
      if (FileTransferSession.State.Cancelling == state) {
        return;
      }
      if (state.isStopped()) {
        if (debugEnabled) {
          logDebug("Session already stopped: " + transfer); //$NON-NLS-1$
        }
        sessions.removeSession(session);

        return;
      }

      ActionPacket action;
      // Outgoing sessions get an abort packet and incoming ones an error-info packet, both built
      // from the key's user and token.
      if (transfer.isOutgoing()) {
        action = callback.createFileAbortPacket(session.getUser(), session.getToken());
      } else {
        action = callback.createFileErrorInfoPacket(session.getUser(), session.getToken());
      }

      requestBuilder.sendPacket(action);
      // The session is marked cancelling only after the packet has been sent, so a send failure
      // fails it instead.
      sessions.markCancelling(session);
      // The listener receives an identity whose only behaviour is to name the session key; there
      // is no work attached to run.
      listener.onIdentify(new IEIMIdentify() {
        public String getName() { return session.toString(); }
        public String toString() { return getName(); }
      });
    } catch (IOException ex) {
      sessions.failSession(session, ex);

      throw ex;
    } catch (TransferException ex) {
      logError(ex);
      sessions.failSession(session, ex);
    }
  }

  /**
   * Download file from server.
   *
   * @param url                   file download URL
   * @param file                  file to download
   * @param listener              trasnfer listener
   */
  private final void downloadFile(URL url, LocalSharedFile file, IListenerTransfer listener)
    throws IOException, ProtocolCodecException {

    File target = file.getLocalFile();
    if (debugEnabled) {
      logDebug("-> Start download: '" + url + "' to '" + target + '\''); //$NON-NLS-1$ //$NON-NLS-2$
    }
    // Passes the file's declared size and the listener along with the cookies and target file;
    // failures propagate to DownloadTask.run.
    responseHandler.createMethod()
      .downloadFile(url, cookies, target, file.getSize(), listener);
    if (debugEnabled) {
      logDebug("<- Finish download: '" + url + "' to '" + target + '\''); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  /**
   * Get relay host address.
   */
  private String resolveRelayAddress()
    throws IOException{

    // The relay host name is read from the transport under this key, then every address for it is
    // resolved.
    String relayHost = transport.parseChar("EIMYimHostFTRelay"); //$NON-NLS-1$

    InetAddress[] address = InetAddress.getAllByName(relayHost);
    if (null == address || address.length <= 0) {
      throw new IOException("Cannot locate YIM relay server: " + relayHost); //$NON-NLS-1$
    } else {
      // One address is chosen at random; for example, with 3 addresses nextInt(3) yields index 0,
      // 1 or 2. The numeric address is returned, not the host name.
      return address[random.nextInt(address.length)].getHostAddress();
    }
  }

  /** Construct transfer URL. */
  private URL buildTransferUrl(String downloadId, String transferId,
                               UidUser sender, UidUser receiver, boolean upload)
    throws TransportException {

    try {
      String encoded;
      try {
        // Only the relay token is URL-encoded; the host and the two user strings go into the
        // pattern unencoded.
        encoded = URLEncoder.encode(downloadId, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        throw new IllegalStateException(e);
      }
      String property = upload ? "EIMYimUrlFT13Send" : "EIMYimUrlFT13Receive";
      String pattern = transport.parseChar(property);
      // In the pattern, {2} is the sender and {3} the receiver, as their toString values.
      String url =
        MessageFormat.format(pattern, transferId, encoded,
                             sender.toString(), receiver.toString());

      return new URL(url);
    } catch (MalformedURLException ex) {
      // A malformed result is rethrown as TransportException, the only checked exception callers
      // see.
      throw new TransportException(ex);
    }
  }

  /**
   * Generate new token for file transfer session.
   */
  private final String generateToken() {
    // Both the token length and the protocol version are read from the transport configuration on
    // every call.
    final int length = transport.parseInt("EIMYimFTTokenLength"); //$NON-NLS-1$
    StringBuilder b = new StringBuilder(length);
    SecureRandom r = new SecureRandom();

    // Below protocol version 19, the last two characters are "$$". With a length of 32, that gives
    // 30 random characters plus "$$"; otherwise all 32 are random.
    if (transport.parseInt("EIMYimVersionProto") < 19) {
      for (int i = 0; i < length - 2; i++) {
        int j = r.nextInt(TOKEN_CHARS.length());
        b.append(TOKEN_CHARS.charAt(j));
      }
      b.append("$$"); //$NON-NLS-1$
    } else {
      for (int i = 0; i < length; i++) {
        int j = r.nextInt(TOKEN_CHARS.length());
        b.append(TOKEN_CHARS.charAt(j));
      }
    }
    // With a length of 0 or 1, the old branch still appends "$$" and yields 2 characters, so this
    // check throws.
    if (b.length() != length) {
      throw new IllegalStateException("Invalid token calculation" + b); //$NON-NLS-1$
    }

    return b.toString();
  }

  // ----------------------------------------------------------------------------
  // Progressline
  // ----------------------------------------------------------------------------

  /**
   * Update trasfer status.
   */
  private class ProgressListener
    extends TransferProgressListener {

    /**
     * Key of the session whose progress this reports.
     */
    private final TransferKey session;
    /**
     * Holds the file name passed in, used by the registry to find the entry.
     */
    private final String sessionId;

    public ProgressListener(TransferKey session,
                            String file) {

      // Passes the outer component's debug flag to the base listener.
      super(debugEnabled);
      this.session = session;
      this.sessionId = file;
    }

    @Override
    public boolean transferProgress(EventTransferProgress progress) {
      boolean result = super.transferProgress(progress);

      try {
        // If the base class already returned true, the registry is not consulted. Otherwise the
        // registry's onProgress answer becomes the result.
        result = result || sessions.onProgress(session, sessionId, progress);
      } catch (TransferException ex) {
        if (debugEnabled && false == result) {
          logInfo(ex.toString());
        }
        // A TransferException from the registry also makes the result true; it is logged only when
        // debug is on and the base result was false.
        result = true;
      }

      return result;
    }

  } // class: ProgressListener

}
