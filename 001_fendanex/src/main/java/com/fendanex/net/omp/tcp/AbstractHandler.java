/*
 * Base for a named worker that owns a Selector and runs on its own thread. start() calls the
 * subclass's init(), marks the handler running and starts a thread executing this object's run().
 * release() interrupts that thread, closes every channel registered with the selector, then closes
 * the selector itself. isRun guards both methods, so a repeated start() or release() does nothing.
 */
package com.fendanex.net.omp.tcp;

import com.fendanex.net.omp.util.IThread;

import java.io.IOException;
import java.nio.channels.Channel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

abstract class AbstractHandler
  implements IThread
{
  AbstractHandler(String name) { this.name = name; }

  public void setSelector(Selector s){ this.selector = s; }
  public Selector getSelector(){ return selector; }
  protected Selector selector;
  protected String name;
  /**
   * It is never assigned here, so it must be set before release() finds a selector; release()
   * clears it.
   */
  protected Logger logger;

  public boolean isRun(){ return isRun; } 
  protected boolean isRun = false;
  protected Thread thread;
  
  public synchronized void start() throws IOException
  {
    if(isRun) return;
    // init() runs first, so if it throws IOException, isRun stays false and start() can be tried
    // again.
    init();
    isRun = true;
    thread = new Thread(this);
    thread.setName(getName());
    thread.setPriority(7);
    thread.start();
  }

  public void release()
  {
    if(!isRun) return;
    isRun = false;
    
    // Interrupting also makes a thread blocked in Selector.select() return.
    thread.interrupt();

    if(null!=selector) {
      try {
        Set socketlist = selector.keys();
        if (null == socketlist) logger.info(new StringBuffer().append("close socket size=0").toString());
        else {
          logger.info(new StringBuffer().append("close socket size=").append(socketlist.size()).toString());
          Iterator iter = socketlist.iterator();
          while (iter.hasNext()) {
            Object obj = iter.next();
            if (null == obj) continue;
            try {
              SelectionKey sKey = (SelectionKey) obj;
              Channel sc = sKey.channel();
              
              try{
                if(sc instanceof SocketChannel){
                  ((SocketChannel)sc).socket().shutdownOutput();
                }
              }catch( IOException ioe ) {
                sc.close();
              }
              
              sc.close();
              sKey.cancel();
            }
            catch (IOException e) { logger.warn(new StringBuffer().append("[L03P05S02-devuser-0002]=").append(e.getMessage()).toString(), e); }
            catch (Throwable t) { logger.warn(new StringBuffer().append("[L03P05S02-devuser-0002]=").append(t.getMessage()).toString(), t); }
          }
        }
        selector.close();
      }
      catch (IOException e) { logger.error(new StringBuffer().append("[L02P05S02-devuser-0001]").append(e.getMessage()).toString(), e); }
      catch (Throwable t) { logger.error(new StringBuffer().append("[L02P05S02-devuser-0001]").append(t.getMessage()).toString(), t); }
    }
    
    logger = null;
  }
  
  protected abstract void init() throws IOException;
}
