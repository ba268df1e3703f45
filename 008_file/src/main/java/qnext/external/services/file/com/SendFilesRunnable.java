/*
 * Queues file sends and performs them one at a time on a background thread through
 * FileTransferAPI.sendFile. addFileTransfer checks that the local file exists and appends an entry
 * to four parallel vectors that together form a FIFO queue. start launches a single worker whose
 * run loop wakes every 50 ms and calls sendNext, which sends the head entry and then removes it.
 * queueEntry and sendNext are synchronized on this object, so the vectors always change together,
 * and a caller adding a transfer waits while a send is in progress.
 */
package qnext.external.services.file.com;

import java.io.File;
import java.util.Vector;

import qnext.external.services.file.qclient.MonitorServer;
import qnext.peernode.transfer.FileTransferAPI;

public class SendFilesRunnable
                implements Runnable
                {
                /**
                 * Set once by start; a non-null value stops later start calls from launching a
                 * second worker.
                 */
                private Thread worker;
                private FileTransferAPI transferApi = null;

                //** TODO: replace w/ delimited buffer */
                private Vector transferIds = new Vector();
                /**
                 * Index i of transferIds, localPaths, remotePaths and fileNames describes one
                 * transfer; every add and remove touches all four, so the indexes stay aligned.
                 */
                private Vector localPaths = new Vector();
                private Vector remotePaths = new Vector();
                private Vector fileNames = new Vector();

                /////////////////////////////////////////////////////////////////

                public SendFilesRunnable(final FileTransferAPI inTransferApi)
                                {
                                this.transferApi = inTransferApi;
                                }

                /////////////////////////////////////////////////////////////////

                //** a null transfer id removes the head of the queue */
                private synchronized void queueEntry(final String inTransferId, final String inLocalPath,
                                                final String inRemotePath, final String inFileName)
                                {
                                // The removal branch assumes at least one entry exists; sendNext
                                // calls it only after checking that the queue is not empty,
                                // because removeElementAt(0) on an empty Vector throws.
                                if(null != inTransferId)
                                                {
                                                this.transferIds.add(inTransferId);
                                                this.localPaths.add(inLocalPath);
                                                this.remotePaths.add(inRemotePath);
                                                this.fileNames.add(inFileName);
                                                }
                                else
                                                {
                                                this.transferIds.removeElementAt(0);
                                                this.localPaths.removeElementAt(0);
                                                this.remotePaths.removeElementAt(0);
                                                this.fileNames.removeElementAt(0);
                                                }
                                }//queueEntry()

                /////////////////////////////////////////////////////////////////

                public boolean addFileTransfer(final String inTransferId, final String inLocalPath,
                                                final String inRemotePath, final String inFileName)
                                {
                                File localFile;

                                // Only the local path is checked, and only for existence at queue
                                // time. The transfer id must be non-null, because queueEntry
                                // treats a null id as a request to drop the head entry.
                                localFile = new File(inLocalPath);
                                if(!localFile.exists())
                                                return false;

                                this.queueEntry(inTransferId, inLocalPath, inRemotePath, inFileName);
                                return true;
                                }//addFileTransfer()

                /////////////////////////////////////////////////////////////////

                //** TODO: replace w/ delimited buffer & block on no file */
                private synchronized void sendNext()
                                {
                                final String transferId;
                                final String localPath;
                                final String remotePath;
                                final String fileName;
                                final MonitorServer monitor;

                                // An empty queue makes this call a no-op, so the polling loop just
                                // waits for the next tick.
                                if(this.transferIds.size() > 0)
                                                {
                                                // transferId must be decimal int text, because
                                                // Integer.parseInt below throws
                                                // NumberFormatException on anything else. In that
                                                // case the error is printed and the entry is dropped.
                                                transferId = (String) this.transferIds.get(0);
                                                localPath = (String) this.localPaths.get(0);
                                                remotePath = (String) this.remotePaths.get(0);
                                                fileName = (String) this.fileNames.get(0);
                                                // A new monitor is built for each send and passed to
                                                // sendFile together with the entry's fields.
                                                monitor = new MonitorServer(null);//** TODO: reference a real callback monitor

                                                try
                                                                {
                                                                this.transferApi.sendFile(Integer.parseInt(transferId), localPath, remotePath,
                                                                                                fileName, monitor, true, 1);
                                                                }
                                                catch(RuntimeException re)
                                                                {
                                                                // A RuntimeException from sendFile is printed and
                                                                // does not stop the worker; the entry is still
                                                                // removed below, so a failed send is not retried.
                                                                System.err.println(re.toString());
                                                                }

                                                // The head is removed only after sendFile returns or throws,
                                                // so the entry stays at index 0 for the whole send.
                                                this.queueEntry(null, null, null, null);
                                                }
                                }//sendNext()

                /////////////////////////////////////////////////////////////////

                public void run()
                                {
                                // The loop never returns; an interrupt during sleep is printed and
                                // polling carries on.
                                while(true)
                                                {
                                                try
                                                                {
                                                                Thread.sleep(50);
                                                                }
                                                catch(InterruptedException ie)
                                                                {
                                                                System.err.println(ie.toString());
                                                                }
                                                this.sendNext();
                                                }
                                }//run()

                /////////////////////////////////////////////////////////////////

                public void start()
                                {
                                // Repeat calls do nothing once the worker exists.
                                if(this.worker == null)
                                                {
                                                this.worker = new Thread(this);
                                                this.worker.start();
                                                }
                                }//start()
                }//SendFilesRunnable()
