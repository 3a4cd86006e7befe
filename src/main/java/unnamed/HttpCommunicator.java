/*
 * Runs HTTP requests on a pool of worker threads. submit puts each request on a shared Vector
 * under the lock field, keeping priority 5 requests at the front. The static accessors at the
 * bottom hand that queue, the lock, the running flag and executeRequest to other classes in the
 * package. executeRequest does the network work: it opens a direct or gateway-routed connection,
 * follows redirects, retries once with the route flipped, reads the body into memory or into the
 * request's stream, and reports the outcome to the request's listener. start launches the threads
 * and may run only once; dispose and cancelAll empty the queue and stop downloads in progress.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Queues HttpRequests for worker threads. Progress goes to the listener's onProgress in stages 0
 * (queued) to 5 (finished). The result then goes to onSuccess on success or onFailure on failure.
 */
public class HttpCommunicator {
   /**
    * Ids come from a pre-increment, so the first request gets 1, and nothing here resets the
    * counter.
    */
   private int lastRequestId = 0;
   private Vector requestQueue = new Vector();
   private QueueWorker[] workers;
   private final int maxWorkers;
   private final int maxQueue;
   /**
    * The number of priority 5 requests at the head of the queue; it is reset to 0 whenever the
    * queue is emptied.
    */
   private int priorityCount = 0;
   /**
    * Volatile because download loops on worker threads read it between chunks.
    */
   private volatile boolean running = false;
   private boolean disposed = false;
   private boolean useProxy;
   /**
    * The WAP gateway (host:port) that a request retries through when the direct one fails.
    */
   protected String gateway = "10.0.0.172:80";
   /**
    * A zero-length array used only as a monitor guarding the queue and priorityCount.
    */
   private int[] lock = new int[0];
   private String appName = "KMTT";
   private String appVersion = "01.00.00";
   private static String platformName = "Nokia5300";
   private static String platformTag = "KMTT";
   private static String platformVersion = "01.02.00";
   /**
    * Sent as the Q-UA header on every connection; setUserAgent rebuilds it.
    */
   private String userAgent = this.appName + "-" + platformName + "/" + this.appVersion + " " + platformTag + "/" + platformVersion;

   public HttpCommunicator(int maxWorkers, int maxQueue) {
      this.maxWorkers = maxWorkers;
      this.maxQueue = maxQueue;
      this.priorityCount = 0;
      // The array holds two threads beyond maxWorkers. Indexes 0 and 1 run at normal priority and
      // the rest at minimum priority.
      this.workers = new QueueWorker[maxWorkers + 2];
      for(int i = 0; i < 2; ++i) {
         this.workers[i] = new QueueWorker(this);
         this.workers[i].setPriority(Thread.NORM_PRIORITY);
      }

      for(int i = 2; i < maxWorkers + 2; ++i) {
         this.workers[i] = new QueueWorker(this);
         this.workers[i].setPriority(Thread.MIN_PRIORITY);
      }

   }

   private void notifyStage(HttpRequest request, HttpRequest response, int stage, boolean silent) {
      // silent is true on a WAP retry, so the nested run does not report stages 1 and 2 a second
      // time. Every other stage goes straight to the listener.
      if (!silent) {
         request.getListener().onProgress(request, response, stage);
      }
   }

   private void executeRequest(HttpRequest request, QueueWorker worker, boolean wapRetry) {
      HttpRequest response = new HttpRequest(null, null, null);
      BoardListener listener = request.getListener();
      HttpConnection conn = null;
      DataInputStream in = null;
      OutputStream out = null;
      ByteArrayOutputStream buffer = null;
      byte[] body = null;
      String error = "";
      int failed = 0;
      // A local copy of the route, flipped on the first failure and written back to useProxy only
      // if the request succeeds.
      boolean proxy = this.useProxy;
      boolean retried = false;
      int responseCode = -1;

      try {
         this.notifyStage(request, null, 1, wapRetry);

         int redirects = 0;
         while(true) {
            conn = this.openConnection(request, proxy);
            byte[] chunk;
            if (request.getMethod().equals("POST")) {
               chunk = request.getBody();
               // A POST body is written before the response code is asked for. Since equals is
               // case-sensitive, any method other than exactly "POST" sends no body.
               conn.setRequestProperty("Content-Length", String.valueOf(chunk.length));
               out = conn.openOutputStream();
               out.write(chunk);
            }

            try {
               responseCode = conn.getResponseCode();
            } catch (Throwable t) {
               // first failure: retry once with the proxy setting flipped
               if (!retried) {
                  proxy = !proxy;
                  retried = true;
                  try {
                     if (out != null) {
                        out.close();
                     }

                     conn.close();
                     Thread.sleep(80L);
                  } catch (Throwable closeError) {
                  }
                  continue;
               }

               throw t;
            }

            // The response is final unless it is 301 or 302 with fewer than 16 redirects taken. So
            // the 17th redirect answer in a row falls through and fails as a non-200 code.
            if (responseCode != 302 && responseCode != 301 || redirects >= 16) {
               this.notifyStage(request, null, 2, wapRetry);
               // Only 200 and 206 count as success. Any other final code fails with the code and
               // the server's message.
               if (responseCode != 200 && responseCode != 206) {
                  failed = 1;
                  error = "Response code: " + responseCode + " " + conn.getResponseMessage();
               } else {
                  String type = conn.getType();
                  String contentType = type == null ? "" : type.toLowerCase();
                  // A secure request answered with WML content is run again once with wapRetry
                  // set. The early return skips this run's stage 5 and callbacks, because the
                  // nested run reports its own.
                  if (!wapRetry && request.secure && (contentType.indexOf("text/vnd.wap.wml") != -1 || contentType.indexOf("application/vnd.wap.wmlc") != -1)) {
                     this.executeRequest(request, worker, true);
                     return;
                  }

                  response.setHeader("Content-Type", contentType);
                  // getRequiredType is a required content-type substring. A mismatch fails
                  // at once through onFailure, skipping stages 4 and 5.
                  if (request.getRequiredType() != null && request.getRequiredType().length() > 0 && contentType.indexOf(request.getRequiredType()) == -1) {
                     response.setErrorText("UNNeeded content type" + contentType);
                     listener.onFailure(request, response);
                     return;
                  }

                  String cacheControl = conn.getHeaderField("cache-control");
                  if (cacheControl != null) {
                     response.setHeader("cache-control", cacheControl);
                  }

                  // Stored as a decimal string of getLastModified, which is 0 when the header is
                  // absent.
                  response.setHeader("last-modified", Long.toString(conn.getLastModified()));
                  String cookie = conn.getHeaderField("Set-Cookie");
                  if (cookie != null) {
                     response.setHeader("Set-Cookie", cookie);
                  }

                  // getLength gives -1 when the length is unknown; the in-memory path replaces it
                  // with the real count afterwards.
                  response.totalBytes = conn.getLength();
                  request.totalBytes = response.totalBytes;
                  // If the listener returns false at stage 3, the body is never read, and the
                  // request still ends in onSuccess with no body set.
                  if (listener.onProgress(request, response, 3)) {
                     in = conn.openDataInputStream();
                     boolean overLimit = false;
                     int total = 0;
                     OutputStream target = request.getOutputStream();
                     int read;
                     if (target == null) {
                        buffer = new ByteArrayOutputStream();
                        chunk = new byte[1024];

                        while((read = in.read(chunk)) > 0) {
                           request.bytesReceived += read;
                           // 409600 is 400 times 1024. bytesReceived is raised before the test, so
                           // the chunk that reaches the cap is dropped and the result fails. The
                           // cap is not applied while request.isClosed() is true.
                           if (request.isClosed() || request.bytesReceived < 409600L) {
                              // dispose clears running and cancelAll sets worker.cancelled. Either one
                              // aborts the read with an IOException.
                              if (running && !worker.cancelled) {
                                 buffer.write(chunk, 0, read);
                              } else {
                                 throw new IOException("HttpCommunicator closed or msg caceled!");
                              }
                           } else {
                              overLimit = true;
                              break;
                           }
                        }

                        buffer.flush();
                        body = buffer.toByteArray();
                        response.totalBytes = body.length;
                        request.totalBytes = body.length;
                     } else {
                        // The streaming path has no size cap, and each chunk is flushed to the
                        // caller's stream as it arrives.
                        chunk = new byte[request.getBufferSize()];

                        while((read = in.read(chunk)) > 0) {
                           if (!running || worker.cancelled) {
                              throw new IOException("HttpCommunicator closed or msg caceled!");
                           }

                           target.write(chunk, 0, read);
                           target.flush();
                           total += read;
                           request.bytesReceived += read;
                        }

                        request.totalBytes = total;
                        response.totalBytes = total;
                     }

                     // An over-limit body is not set on the response and is reported as a failure.
                     if (overLimit) {
                        failed = 1;
                        error = "the package is over max limit";
                     } else {
                        response.setBody(body);
                     }
                  }
               }

               // Stage 4 is reported for both success and failure codes, and then the loop ends.
               listener.onProgress(request, null, 4);
               break;
            }

            String location = conn.getHeaderField("Location");
            if (location == null) {
               // A redirect without a Location header ends as an IOException failure.
               throw new IOException("Redirect failed!");
            }

            try {
               if (out != null) {
                  out.close();
               }

               conn.close();
               Thread.sleep(80L);
            } catch (Throwable ignored) {
            }

            // The new URL is resolved against the current one, and every redirect is followed as
            // GET, so a POST body is not sent again.
            request.setUrl(UrlUtil.resolveUrl(location, UrlUtil.detectScheme(location), request.getUrl()));
            request.setMethod("GET");
            // Setting retried here means that a response failure after any redirect is no longer
            // retried through the other route.
            retried = true;
            ++redirects;
         }
      } catch (IllegalArgumentException e) {
         failed = 1;
         // The synthetic code goes into responseCode so onFailure can tell error kinds apart.
         // IOException and other Throwables share a code.
         responseCode = 16842754;
         error = "IllegalArgumentException: " + e.getMessage();
      } catch (ConnectionNotFoundException e) {
         failed = 1;
         responseCode = 16842753;
         error = "ConnectionNotFoundException: " + e.getMessage();
      } catch (IOException e) {
         failed = 1;
         responseCode = 16777216;
         error = "IOException: " + e.getMessage();
      } catch (SecurityException e) {
         failed = 1;
         responseCode = 16842755;
         error = "SecurityException: " + e.getMessage();
      } catch (Throwable e) {
         failed = 1;
         responseCode = 16777216;
         error = "Throwable: " + e.getMessage();
      } finally {
         // Streams and the connection close here on every path, including the early returns for a
         // WAP retry and a content-type mismatch.
         if (buffer != null) {
            try {
               buffer.close();
            } catch (IOException ignored) {
            }
         }

         if (in != null) {
            try {
               in.close();
            } catch (IOException ignored) {
            }
         }

         if (out != null) {
            try {
               out.close();
            } catch (IOException ignored) {
            }
         }

         if (conn != null) {
            try {
               conn.close();
            } catch (IOException ignored) {
            }
         }

      }

      // Stage 5 comes before the final callback on both outcomes. Exceptions thrown by the
      // callbacks are printed and go no further.
      listener.onProgress(request, null, 5);
      if (failed != 0) {
         try {
            response.setErrorText(error);
            response.responseCode = responseCode;
            listener.onFailure(request, response);
         } catch (Throwable t) {
            t.printStackTrace();
         }
      } else {
         // The route that worked is kept for later requests.
         if (this.useProxy != proxy) {
            this.setUseProxy(proxy);
         }

         try {
            listener.onSuccess(request, response);
         } catch (Throwable t) {
            t.printStackTrace();
         }
      }

   }

   private HttpConnection openConnection(HttpRequest request, boolean viaProxy) throws IOException {
      String url = request.getUrl();
      int prefixLength = url.indexOf("://") + 3;
      HttpConnection conn;
      if (viaProxy) {
         // route through the WAP gateway, passing the real host in X-Online-Host
         int slash = url.indexOf('/', prefixLength);
         String host;
         String path;
         // With no slash after the host, the whole remainder is the host and the path is empty.
         if (slash < 0) {
            host = url.substring(prefixLength);
            path = "";
         } else {
            host = url.substring(prefixLength, slash);
            path = url.substring(slash);
         }

         conn = (HttpConnection)Connector.open("http://" + this.gateway + path);
         conn.setRequestProperty("X-Online-Host", host);
      } else {
         conn = (HttpConnection)Connector.open(url);
      }

      conn.setRequestMethod(request.getMethod());
      conn.setRequestProperty("Q-UA", this.userAgent);
      // Each of the request's own headers is copied onto the connection after Q-UA.
      Enumeration names = request.getHeaderNames();

      while(names.hasMoreElements()) {
         String name = (String)names.nextElement();
         conn.setRequestProperty(name, request.getHeader(name));
      }

      return conn;
   }

   /**
    * Returns the new request id, or -1 when disposed or when maxQueue requests are waiting.
    * Priority 5 requests go in front of normal ones, behind earlier priority 5 requests.
    * priorityCount counts them at the head.
    */
   public int submit(HttpRequest request) {
      synchronized(this.lock) {
         if (!this.disposed && this.requestQueue.size() < this.maxQueue) {
            request.setRequestId(++this.lastRequestId);
            if (request.getPriority() == 5) {
               // Inserts at the current priorityCount and then raises it. With [P1, N1] and a
               // count of 1, a new P2 goes to index 1, giving [P1, P2, N1] and a count of 2.
               this.requestQueue.insertElementAt(request, this.priorityCount++);
            } else {
               this.requestQueue.addElement(request);
            }

            // Stage 0 is reported while the lock is still held, before waiting threads are woken.
            request.getListener().onProgress(request, null, 0);
            this.lock.notifyAll();
            return this.lastRequestId;
         } else {
            return -1;
         }
      }
   }

   public void start() {
      if (!this.disposed && !this.running) {
         this.running = true;

         // Every worker thread is started here; a second call throws because running is already
         // true.
         for(int i = 0; i < this.maxWorkers + 2; ++i) {
            this.workers[i].start();
         }

      } else {
         throw new IllegalStateException("HttpCommunicator already in using or disposed!");
      }
   }

   public void dispose() {
      // The flags are set before taking the lock, so downloads in progress stop at their next
      // chunk even while another thread holds the lock.
      this.disposed = true;
      this.running = false;
      synchronized(this.lock) {
         this.requestQueue.removeAllElements();
         this.priorityCount = 0;
         this.lock.notifyAll();
      }
   }

   private synchronized void setUseProxy(boolean useProxy) {
      this.useProxy = useProxy;
   }

   /**
    * Setting cancelled aborts each worker's current download. Nothing here sets it back to false.
    */
   public void cancelAll() {
      synchronized(this.lock) {
         this.requestQueue.removeAllElements();
         this.priorityCount = 0;
         this.lock.notifyAll();
      }

      for(int i = 0; i < this.maxWorkers + 2; ++i) {
         this.workers[i].cancelled = true;
      }
   }

   public void setUserAgent(String appName, String appVersion, String platform) {
      // An empty argument keeps the current value. platformName is static, so a new platform
      // applies to every instance, though only this instance's userAgent is rebuilt.
      if (appName.length() > 0) {
         this.appName = appName;
      }

      if (appVersion.length() > 0) {
         this.appVersion = appVersion;
      }

      if (platform.length() > 0) {
         platformName = platform;
      }

      this.userAgent = this.appName + "-" + platformName + "/" + this.appVersion + " " + platformTag + "/" + platformVersion;
   }

   /**
    * These static accessors expose private state to other classes in the package.
    */
   static boolean isRunning(HttpCommunicator communicator) {
      return communicator.running;
   }

   static int[] getLock(HttpCommunicator communicator) {
      return communicator.lock;
   }

   static Vector getQueue(HttpCommunicator communicator) {
      return communicator.requestQueue;
   }

   static int decrementPriority(HttpCommunicator communicator) {
      // Post-decrement: returns the count as it was before lowering it.
      return communicator.priorityCount--;
   }

   static void executeRequest(HttpCommunicator communicator, HttpRequest request, QueueWorker worker, boolean wapRetry) {
      communicator.executeRequest(request, worker, wapRetry);
   }
}
