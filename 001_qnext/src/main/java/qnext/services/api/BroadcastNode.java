package qnext.services.api;

import com.zalrelix.cache.AccessPermission;
import com.zalrelix.commonutil.io.stream.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import qnext.client.server.PeerThread;
import qnext.client.server.BroadcastNodeListenerSet;
import qnext.client.user.PeerNode;

/**
 * Class managing low-level processing interface to a remote node.
 * <p/>
 * The client thread is available using the <i>getThread</i> method, which is protected by 
 * the <i>peerthread</i> permission.
 */
public final class BroadcastNode
{
  /** Mode for sending strings to a socket */
  private static final int MODE_STRING = 0;
  
  /** Mode for sending bytes to a socket */
  private static final int MODE_BYTES  = 1;
  
  /** Mode for sending objects to a socket */
  private static final int MODE_OBJECT = 2;

  /** Buffer mode */
  private int bufferMode = MODE_STRING;
  
  /** Client thread object */
  protected PeerThread thread = null;
  
  /** Buffer active flag */
  private boolean buffering = false;
  
  /** Active broadcast commands */
  private ArrayList pending = new ArrayList();
  
  /** Active broadcast bytes */
  private ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
   
  /** Listener support */
  private BroadcastNodeListenerSet listenerSupport = null;
  
  /**
   * Initializes the node with a parent thread object.
   * 
   * @param thread Managed thread
   */
  public BroadcastNode(PeerThread thread)
  {
    // The thread may be null. The send methods and the thread ID and name getters check for that.
    this.thread = thread;
    // The listener set is bound to both this node and the thread at construction. It is not
    // rebuilt if the thread changes.
    listenerSupport = new BroadcastNodeListenerSet(this, thread);
  }
 
  /**
   * Returns the thread reference for this node
   * 
   * @return Thread reference object managed by this call or null if no node available
   * 
   * @throws SecurityException if without required permission to execute method
   */
  public PeerThread getThread()
  { 
    // The permission check comes before the reference is returned, so a denied caller gets a
    // SecurityException and never sees the thread.
    System.getSecurityManager().checkPermission(new AccessPermission("peerthread"));
    return(thread); 
  }
  
  /**
   * Will return active buffering on node.
   * <p/>
   * When enabled, all send events will be queued until 
   * a flush is issued. Commands will be buffered according to the last
   * mode used. A change in mode will force an implicit flush of 
   * data in memory.
   * 
   * @return true if buffering is to be performed, false otherwise
   * 
   * @see #flushBuffer()
   */
  public synchronized boolean getBuffer()
  { return(buffering); }
  
  /**
   * Sets the state of node buffering. When enabled, all send events will
   * be queued until a flush is issued. Commands will be buffered 
   * according to the last mode used. A change in mode will force an implicit 
   * flush of data in memory.
   * 
   * @param buffer true to enable buffering, false to flush data
   * 
   * @see #flushBuffer()
   */
  public synchronized void setBuffer(boolean buffer)
  { 
    // Repeating the current state does nothing, so calling setBuffer(true) again does not drop or
    // flush queued data.
    if (this.buffering == buffer)
      return;
    
    // The flush must run while buffering is still on, because flushBuffer returns false at once
    // when buffering is off.
    if (buffer == false)
      flushBuffer();
    
    // This assignment comes after the flush on purpose. The flush's finally sets buffering back to
    // true, and this line then applies the requested state.
    this.buffering = buffer; 
  }
  
  /**
   * Clears all buffered commands and data.
   * <p/>
   * Only commands and data sent since the last buffer flush are cleared.
   * 
   * @see #setBuffer
   */
  public synchronized void clearBuffer()
  {
    // Only the store for the current mode is cleared. In byte mode the pending list is left alone,
    // and in other modes the byte buffer is left alone.
    if (bufferMode == MODE_BYTES)
      byteBuffer.reset();
    else
      pending.clear();
  }
  
  /**
   * Flushes all buffered data.
   * 
   * @return true if buffer was flushed, false otherwise
   * 
   * @see #setBuffer
   * @see #broadcast(byte[])
   * @see #broadcast(String)
   */
  public synchronized boolean flushBuffer()
  {
    // If there is no buffering, then simply return
    
    if (buffering == false)
      return(false);
    
    // If we are using buffering then disable it so we can flush the contents
    
    buffering = false;
    
    // Buffering is off for this block, so the broadcast calls below send directly instead of
    // re-queueing. The mode matches, so they do not trigger a nested flush.
    try
    {
      // Now we flush the buffered data. If we were using MODE_BYTES, then 
      // we do the quick byte flush. Otherwise we go through the command array
         
      boolean result = true;
      
      // In byte mode, the whole buffered stream goes out in one send call.
      if (bufferMode == MODE_BYTES)
        result = thread.sendBuffer(byteBuffer);

      // Now send all pending commands (if any)
        
      for (int i=0; (i<pending.size()) && (result == true); i++)
      {
        // The loop stops at the first failed send. clearBuffer below still discards the unsent
        // remainder.
        switch (bufferMode)
        {
          case MODE_STRING:   result = broadcast((String)pending.get(i));  break;
          case MODE_OBJECT:   result = broadcast(pending.get(i));          break;
        }
      }
        
      // The buffered data has been sent or has failed, so we clear the buffer
        
      clearBuffer();
        
      // The return value reports the last send attempted. True with nothing pending means there
      // was nothing to send.
      return(result);
    } // try
    finally
    {
      // No matter what we do, we make sure we re-enable buffering
        
      buffering = true;
    }
  }
  
  /**
   * Sends a set of raw bytes.
   * 
   * @param bytes Byte array to send
   * @param offset Start offset in data
   * @param length Number of bytes to send
   * 
   * @return true if send was successful, false otherwise
   * 
   * @see #broadcast(byte[], int)
   * @see #broadcast(byte[])
   */
  public synchronized boolean broadcast(byte[] bytes, int offset, int length)
  {
    // Any rejected argument or dead thread returns false without touching the buffer or the mode.
    if (thread == null)
      return(false);
    if (thread.isAlive() == false)
      return(false);
    if (bytes == null)
      return(false);
    // The range must lie within the array: offset 2 and length 3 need at least 5 bytes. A length
    // of 0 is accepted.
    if ((offset < 0) || (length < 0))
      return(false);
    if ((offset + length) > bytes.length)
      return(false);

    // If buffering has changed modes, then we must flush any pending data
      
    if (bufferMode != MODE_BYTES)
      flushBuffer();
      
    // Now we can safely set the mode and if buffering is active, then we write 
    // the bytes to the buffer and return
      
    bufferMode = MODE_BYTES;
    
    if (buffering == true)
    {
      // ByteArrayOutputStream copies the bytes, so the caller may reuse its array once this
      // returns.
      byteBuffer.write(bytes, offset, length);
      return(true);
    }
    
    // Otherwise, we call the thread object directly to send the data
    
    return(thread.sendBytes(bytes, offset, length));
  }
  
  /**
   * Sends a set of raw bytes.
   * 
   * @param bytes Byte array to send
   * @param length Number of bytes to send
   * 
   * @return true if send was successful, false otherwise
   * 
   * @see #broadcast(byte[])
   * @see #broadcast(byte[], int, int)
   */
  public synchronized boolean broadcast(byte[] bytes, int length)
  { return(broadcast(bytes, 0, length)); }
  
  /**
   * Sends a set of raw bytes.
   * 
   * @param bytes Byte array to send
   * 
   * @return true if send was successful, false otherwise
   * 
   * @see #broadcast(byte[], int)
   * @see #broadcast(byte[], int, int)
   */
  public synchronized boolean broadcast(byte[] bytes)
  { return(broadcast(bytes, 0, bytes.length)); }
 
  /**
   * Broadcasts the contents of a file through the node.
   * 
   * @param source Source file to broadcast
   * @param buffer Buffer size to use for read/write operations
   * 
   * @return true if successful, false otherwise
   * 
   * @see #broadcast(byte[], int)
   */
  public synchronized boolean broadcast(File source, int buffer)
  {
    // Each chunk goes through broadcast(byte[], int, int), so buffering and mode switching apply
    // exactly as for direct byte sends.
    FileInputStream in = null;
    try
    {
      // Allocate a buffer and open the file as a stream
      
      byte[] bytes = new byte[buffer];      
      // The buffer argument sets the chunk size; a 4096 buffer sends a 10000-byte file as chunks
      // of up to 4096 bytes.
      in = new FileInputStream(source);
      
      // Continue to read data from the stream until EOF is reached
      
      while (true)
      {
        // Read the next batch of bytes
                
        int read = in.read(bytes);
        
        // If the EOF is reached, then simply exit the loop
        
        if (read < 0)
          break;
       
        // Now broadcast the bytes
        
        broadcast(bytes, 0, read);
      }
       
      // Close the file 
      
      in.close();
      
      // True means the file was read to the end. The results of the individual chunk sends are not
      // checked.
      return(true);
    }
    catch (FileNotFoundException e)
    { return(false); }
    catch (IOException x)
    {
      StreamUtil.close(in);
      return(false);
    }
  }
  
  /**
   * Sends an object through the node. The object must be serializable.
   * 
   * @param o Serializable object
   * 
   * @return true if successful, false otherwise
   */
  public synchronized boolean broadcast(Object o)
  {
    // The node checks happen before the mode switch, so a rejected call never flushes data
    // buffered in another mode.
    if (thread == null)
      return(false);
    if (thread.isAlive() == false)
      return(false);
    if (o == null)
      return(false);
    
    // If buffering has changed modes, then we must flush any pending data
      
    if (bufferMode != MODE_OBJECT)
      flushBuffer();

    // Now we can save the mode and check whether we are deferring transmission
    
    bufferMode = MODE_OBJECT;
    
    if (buffering == true)
    {
      // The object is queued by reference, so changes made to it before the flush affect what is
      // sent.
      pending.add(o);
      return(true);
    }
    
    // Otherwise, we send the object to the thread
    
    return(thread.sendObject(o));
  }
  
  /**
   * Sends a command through the node. Command is a String object.
   * 
   * @param command Command to send
   * 
   * @return true if send was successful, false otherwise
   */
  public synchronized boolean broadcast(String command)
  {
    // The node checks happen before the mode switch, so a rejected command never flushes data
    // buffered in another mode.
    if (thread == null)
      return(false);
    if (thread.isAlive() == false)
      return(false);
    if (command == null)
      return(false);
    
    // If buffering has changed modes, then we must flush any pending data
      
    if (bufferMode != MODE_STRING)
      flushBuffer();

    // Now we can save the mode and check whether we are deferring transmission
    
    bufferMode = MODE_STRING;
    
    if (buffering == true)
    {
      // Commands queue in call order and are sent in that order at flush.
      pending.add(command);
      return(true);
    }
    
    // Otherwise, we send the command to the thread
    
    return(thread.sendString(command));
  }
  
  /**
   * Sets a synchronization barrier to wait for a response on the node.
   * 
   * NOTE: This method will not work when called within the thread context
   * as the thread would not have a chance to process the response.
   * 
   * @return Response object, or null if called from the node's own thread
   */
  public synchronized Object waitForResponse()
  {
    // Waiting on the node's own thread would block the only thread able to process the response,
    // so null is returned at once instead.
    if (Thread.currentThread() == thread)
      return(null);
    
    // This blocks until the controller delivers a response. The lock on this node is held for the
    // whole wait.
    return(thread.getController().awaitResponse());  
  }
  
  /**
   * Asks thread socket to close.
   */
  public synchronized void terminate()
  { thread.shutdown(); }
  
  /**
   * Encrypts a string into bytes using the cipher method appropriate for this socket.
   * 
   * @param content Content to encrypt
   * 
   * @return Encrypted bytes
   * 
   * @throws Exception Thrown for encryption errors
   */
  public byte[] encryptToBytes(String content) throws Exception
  { return(thread.encryption.encryptToBytes(content)); }
  
  /**
   * Encrypts a set of bytes using the cipher method appropriate for this socket.
   * 
   * @param content Content to encrypt
   * 
   * @return Encrypted bytes
   * 
   * @throws Exception Thrown for encryption errors
   */
  public byte[] encryptToBytes(byte[] content) throws Exception
  { return(thread.encryption.encryptToBytes(content)); }
  
  /**
   * Encrypts a string into a string using the cipher method appropriate for this socket.
   * 
   * @param content Content to encrypt
   * 
   * @return Encrypted string
   * 
   * @throws Exception Thrown for encryption errors
   */
  public String encryptToString(String content) throws Exception
  { return(thread.encryption.encryptToString(content)); }

  /**
   * Encrypts a byte array into a string using the cipher method appropriate for this socket.
   * 
   * @param content Content to encrypt
   * 
   * @return Encrypted string
   * 
   * @throws Exception Thrown for encryption errors
   */
  public String encryptToString(byte[] content) throws Exception
  { return(thread.encryption.encryptToString(content)); }
  
  /**
   * Decrypts bytes into a string using the cipher method appropriate for this socket.
   * 
   * @param content Content to decrypt
   * 
   * @return Decrypted string
   * 
   * @throws Exception Thrown for encryption errors
   */
  public String decryptToString(byte[] content) throws Exception
  { return(thread.encryption.decryptToString(content)); }
  
  /**
   * Decrypts a string into a string using the cipher method appropriate for this socket.
   * 
   * @param content Content to decrypt
   * 
   * @return Decrypted string
   * 
   * @throws Exception Thrown for encryption errors
   */
  public String decryptToString(String content) throws Exception
  { return(thread.encryption.decryptToString(content)); }
  
  /**
   * Decrypts bytes into bytes using the cipher method appropriate for this socket.
   * 
   * @param content Content to decrypt
   * 
   * @return Decrypted bytes
   * 
   * @throws Exception Thrown for encryption errors
   */
  public byte[] decryptToBytes(byte[] content) throws Exception
  { return(thread.encryption.decryptToBytes(content)); }
  
  /**
   * Decrypts a string into bytes using the cipher method appropriate for this socket.
   * 
   * @param content Content to decrypt
   * 
   * @return Decrypted bytes
   * 
   * @throws Exception Thrown for encryption errors
   */
  public byte[] decryptToBytes(String content) throws Exception
  { return(thread.encryption.decryptToBytes(content)); }

  /**
   * Returns the active thread ID.
   * 
   * @return Active thread ID or -1 if thread <i>null</i>
   */
  public int getActiveThreadID()
  { 
    // -1 stands for "no thread" and cannot be confused with a real thread ID.
    if (thread == null)
      return(-1);
    else
      return(thread.getThreadID());
  }
 
  /**
   * Returns the active thread name. This is the account name of the session user and will be different 
   * from the thread name.
   * 
   * @return Active thread name or null if not found 
   */
  public String getActiveThreadName()
  {         
    // If the thread is null, then return null
    
    if (thread == null)
      return(null);
    else
    {
      // Look up the user in the active user list. Use the server context to
      // access all remote and local users
      
      PeerNode peer = thread.getContext().getSession().getClientInfo().getPeers().getNodeById(thread.getThreadID());
  
      // The thread ID is used as the peer node ID in the session's peer list. An ID with no node
      // gives null.
      if (peer != null)
        return(peer.getAccountName());
    }
    
    // Reached both when the thread exists but has no matching peer and after the null-thread
    // branch.
    return(null);
  }
    
  /**
   * Gets the user associated <Object> object if one is set.
   * 
   * @return User object associated locally with thread
   */
  public Object getUserObject()
  { return(thread.getUserObject()); }
  
  /**
   * Sets a user defined object onto the thread.
   * 
   * @param user user object to associate locally with thread
   */
  public void setUserObject(Object user)
  { thread.setUserObject(user); }
  
  /**
   * Adds a <i>BroadcastNodeListener</i> to the node.
   * 
   * @param l Thread listener
   * 
   * @see BroadcastNodeListener
   */
  public void addListener(BroadcastNodeListener l)
  { listenerSupport.addListener(l); }
  
  /**
   * Removes a <i>BroadcastNodeListener</i> from the node listeners. 
   * 
   * @param l Thread listener
   * 
   * @see BroadcastNodeListener
   */
  public void removeListener(BroadcastNodeListener l)
  { listenerSupport.removeListener(l); }
  
  /**
   * Returns whether the thread has aborted
   * 
   * @return true if thread has aborted, false otherwise
   */
  public boolean isAborting()
  { return(thread.isAborted()); }
  
  /**
   * Returns whether the thread is closed
   * 
   * @return true if thread is closed, false otherwise
   */
  public boolean isClosed()
  { return(thread.isClosed()); }

  /**
   * Sets whether ping responses are enabled.
   * 
   * @param enable true to enable ping service, false to disable
   */
  public void setPingEnabled(boolean enable)
  { thread.getPinger().setEnabled(enable); }
  
  /**
   * Sets the name of the underlying client thread
   * 
   * @param name Name for thread
   */
  public void setName(String name)
  { thread.setName(name); }
 
  /**
   * Sets the size for the send buffer.
   *
   * @param size The size to set (in bytes)
   * 
   * @return true if socket option set, false otherwise
   * 
   * @see #setReceiveBufferSize
   */
  public boolean setSendBufferSize(int size)
  {
    // Without a socket, nothing can be set, so false is returned rather than failing.
    if (thread.getSocket() == null)
      return(false);
    
    // The socket wrapper's result is passed through unchanged.
    return(thread.getSocket().setSendBufferSize(size));
  }
  
  /**
   * Sets the size for the receive buffer.
   *
   * @param size The size to set (in bytes)
   * 
   * @return true if socket option set, false otherwise
   * 
   * @see #setSendBufferSize
   */
  public boolean setReceiveBufferSize(int size)
  {
    if (thread.getSocket() == null)
      return(false);
    
    return(thread.getSocket().setReceiveBufferSize(size));
  }
}
