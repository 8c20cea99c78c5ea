/*
 * Runs a non-blocking TCP client on its own thread. start records the address, port and callback
 * agent and launches run, which retries the connection for a bounded time. Once connected, run
 * loops on a selector, reading into a fixed buffer and draining a queue of outgoing buffers. send
 * may be called from other threads: it appends to the shared queue under the object's lock and
 * wakes the selector so the loop adds write interest. stop clears the running flag and wakes the
 * selector; the loop then keeps going only while queued data remains. It closes the selector and
 * channel at the end, and reports connection, incoming data and interruption through the agent's
 * callbacks.
 */
package com.vmware.vdi.agent.standalone.utility;

import com.vmware.vdi.logger.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AsynSocketClient implements Runnable {
   private static Logger                log                      = Logger.getLogger(AsynSocketClient.class);
   private static final String          DEFAULT_ADDR             = "127.0.0.1";
   private static final int             DEFAULT_PORT             = 10789;
   private Thread                       socketThread             = null;   
   private volatile boolean             running                  = false;
   private String socketAddr                                     = DEFAULT_ADDR;
   private int socketPort                                        = DEFAULT_PORT;
   private SocketChannel                clientChannel            = null;
   private Selector                     selector                 = null;
   private IPCInterfaceAgent            socketAgent              = null; 
   
   /**
    * Outgoing buffers in FIFO order, shared between callers of send and the socket thread;
    * additions and writes happen inside synchronized(this).
    */
   private List<ByteBuffer>             sendCache                = new ArrayList<>(); 
   /**
    * Reused for every read, so data handed to IPCReadCallback is overwritten by the next chunk.
    */
   private ByteBuffer                   recvCache                = ByteBuffer.allocate(1024);
   
   /**
    * Binds a server socket to port 0 so the OS assigns a free port, reads it back and closes the
    * socket. The port is not reserved afterwards, so another process can take it before it is
    * used. An IOException thrown by close in the finally block replaces the return, even when a
    * port was found.
    */
   public static int getUnusedPort() throws IPCInterfaceException
   {
      ServerSocket tSock = null;
      int port = -1;
      try {
            tSock = new ServerSocket(0);
            port = tSock.getLocalPort();
            
            if (port <= 0) {
               throw new IPCInterfaceException("getUnusedPort return an illegal port: " + port);
            } else {
               return port;
            }
          
       } catch (IOException e) {
           throw new IPCInterfaceException(e.getMessage(), e);
       } finally {
           try {
               if (tSock != null) {
                   tSock.close();
                   tSock = null;
               }
           } catch (IOException e) {    
               throw new IPCInterfaceException(e.getMessage(), e);
           }
       }
   }
     
   /**
    * Rejects null or empty buffers. When the client is not running, the data is silently dropped.
    * Otherwise the buffer reference itself is queued and the selector is woken so the socket
    * thread registers write interest on its next pass.
    */
   public void send(ByteBuffer buf) throws IllegalArgumentException {
      if (buf == null || buf.remaining() <= 0) { 
         throw new IllegalArgumentException("Illegal ByteBuffer");
      }
      
      if (!running) {
         return;
      }
      
      synchronized(this) {
         sendCache.add(buf);
      }
      
      if(selector != null) {
         selector.wakeup();
      }
   }
   
   public synchronized void start(String name, String addr, int port, IPCInterfaceAgent agent) {
      if(running) {
         throw new RuntimeException("Socket thread is already running");
      }
      if( agent == null) {
         throw new IllegalArgumentException("AsynSocketClientAgent is null");
      }
      
      socketAgent = agent;    
      
      if( addr != null) {
         socketAddr = addr;
      }
      
      if ( port > 0) {
         socketPort = port;
      }
      
      running = true;
      socketThread = new Thread(this, (name == null ? "SocketThread" : name));
      socketThread.start();
   }

   /**
    * Closes nothing directly. The socket thread sees running false, stops reading, flushes any
    * queued buffers and closes everything in run's finally block.
    */
   public synchronized void stop() {
      running = false;
      if(selector != null) {
         selector.wakeup();
      }
   }
      
   /**
    * Each close failure is only logged, and the fields are nulled either way so a second call does
    * nothing.
    */
   private void closeSocket() {
      if (selector != null) {
         try {
            selector.close();
         } catch (IOException e) {
            log.error("Fail to close socket selector");
         } finally {
            selector = null;
         }  
      }
      if (clientChannel != null) {
         try {
            clientChannel.close();
         } catch (IOException e) {
            log.error("Fail to close socket channel");
         } finally {
            clientChannel = null;
         }
      }
   }
      
   @Override
   public void run() { 
      try {
         InetSocketAddress ip = new InetSocketAddress(socketAddr, socketPort);

         if(log.isDebugEnabled()) {
            log.debug("Connecting to mksVNCServer" + ip);
         }

         // The counter advances 500 ms per pass up to 4000, giving at most 9 passes (0, 500, ...,
         // 4000). A 500 ms sleep follows each pass that does not connect, about 4.5 s in total.
         int waitTimeLimit = 4000;
         int waitTimeInterval = 500;
         int waitTimeCnt = 0;      
         // True when a fresh channel must be opened. After a successful connect call, later passes
         // only poll finishConnect on the pending channel.
         boolean isConnectable = true;
         for( ; waitTimeCnt <= waitTimeLimit; waitTimeCnt += waitTimeInterval) {
            try {
               if(isConnectable){
                  if(log.isTraceEnabled()) {
                     log.trace("Try to connect mksVNCServer");
                  }
                  clientChannel = SocketChannel.open();
                  clientChannel.configureBlocking(false);
                  clientChannel.connect(ip);
                  isConnectable = false;
               } else {
                  if(log.isTraceEnabled()) {
                     log.trace("There is a connection to connect mksVNCServer");
                  }
               } 
            
               if( clientChannel.finishConnect()) {
                  if(log.isDebugEnabled()) {
                     log.debug("Connected to mksVNCServer" + ip);
                  } 
                  socketAgent.IPCConnectedCallback();
                  break;
               } else {
                  if(log.isTraceEnabled()) {
                     log.trace("Connect to mksVNCServer in progress");
                  }
               }
            } catch( IOException e) {
               if(log.isDebugEnabled()) {
                  log.debug("Connect to mksVNCServer failed, will close the channel and try to reconnect", e);
               }
               // An IOException from open, connect or finishConnect discards the channel, so the
               // next pass opens a new one.
               clientChannel.close();
               isConnectable = true;
           }  
            try {
               Thread.sleep(waitTimeInterval);
            }catch (InterruptedException interrupt)  {
               if(log.isDebugEnabled()) {
                  log.debug("Interrupted while sleeping for " + waitTimeInterval);
               }
            }
         }
         
         // Reached only when no pass broke out of the loop; the counter then equals 4500.
         if(waitTimeCnt > waitTimeLimit) {
            log.error("Connect mksVNCServer time out.");
            throw new IOException("Connect to the mksVNCServer failed.");
         }
         
         selector = Selector.open();
         clientChannel.register(selector, SelectionKey.OP_WRITE | SelectionKey.OP_READ);
         // After stop, the loop continues only to flush queued buffers, with interest narrowed to
         // write so no further reads are delivered.
         while (running || sendCache.size() > 0) {
            if( !running) {
              clientChannel.register(selector, SelectionKey.OP_WRITE );   
            }
            
            // Read events.
            selector.select();
            
            // Iterate over the set of keys.
            Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
            while (iter.hasNext()) {
              SelectionKey key = iter.next();              
              SocketChannel channel = (SocketChannel) key.channel();

              // Handle the read if we are running
              if (key.isReadable() && running) {
                // Reads until the channel returns 0 (nothing left) or -1 (end of stream). Each
                // chunk of up to 1024 bytes is flipped, passed to the agent, then cleared for the
                // next chunk.
                recvCache.clear();  
                int readLen = 0;
                while ((readLen = channel.read(recvCache)) > 0)
                {
                  recvCache.flip();
                  if(log.isDebugEnabled()) {
                     log.debug("mks control socket recv " + recvCache.remaining() + " bytes data");
                  }
                  socketAgent.IPCReadCallback(recvCache);
                  recvCache.clear();
                }
                // End of stream: the server side has closed the connection
                if (readLen == -1) {
                  // running is cleared before returning so send stops queueing; closeSocket in the
                  // finally block still closes the selector.
                  log.error("socket server has been closed");
                  running = false;
                  clientChannel.close();
                  socketAgent.IPCInterruptCallback(false);
                  return;
                }
              }

              // Holding the lock keeps send from adding while the queue drains. A partial write
              // leaves the head buffer with its position advanced and stops, so the rest is
              // retried on the next writable event.
              synchronized (this) {
                // Handle write if we need to
                if (key.isWritable() && sendCache.size() > 0) {
                  while (sendCache.size() > 0){
                     if(log.isDebugEnabled()) {
                        log.debug("mks control socket send " + sendCache.get(0).remaining() + " bytes data");
                     }
                     channel.write(sendCache.get(0));
                     // Only remove it if we wrote completely
                     if (sendCache.get(0).remaining() > 0) {
                       break;
                     }
                     sendCache.remove(0);
                  }
                } 
              }

              // Remove processed event
              iter.remove();
            }
            
            // Re-registering updates the existing key's interest set. Write interest is kept only
            // while data is queued, so an idle, always-writable socket does not make select return
            // on every pass.
            synchronized (this) {
              if (sendCache.size() > 0) {
                clientChannel.register(selector, SelectionKey.OP_WRITE | SelectionKey.OP_READ);
              } else {
                clientChannel.register(selector, SelectionKey.OP_READ);
              }
            }
         }
        
      } catch (IOException e) {         
         // running still true means the failure was not caused by stop, and the agent is told
         // whether the channel was still connected. A connection timeout also lands here, with the
         // channel reported as not connected.
         if (running) {  // socket closed by error   
            running = false;
            log.error("Aysn socket connection interrupt: " + e.getMessage() );
            if(log.isDebugEnabled()) {
               log.debug("Aysn socket connection interrupt: " + e.getMessage() , e);
            }      
            socketAgent.IPCInterruptCallback(this.clientChannel.isConnected());
         } else {
            log.debug("Aysn socket connection is closed: " + e.getMessage() );
         }
      }
      finally {
         closeSocket();
      }
   }
}
