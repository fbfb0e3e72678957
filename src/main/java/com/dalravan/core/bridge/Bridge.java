/*
 * Runs a loopback HTTP endpoint on a daemon thread and turns authorised requests into Router
 * events. start binds a free port and returns it. Accepted connections are served one at a time by
 * serve. serve checks the request's secret against the application's, posts the routing to the
 * application's handler and waits up to ten seconds before answering 200, 403 or 504.
 */
package com.dalravan.core.bridge;

import android.net.Uri;

import com.dalravan.core.SmvApplication;
import com.dalravan.core.bridge.Router.Event;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The panel's way back to the application: an HTTP server on the loopback interface. A request
 * GET /?secret=S&pack=P&name=N[&key=value...] that carries the application's secret becomes a
 * Router event (the other query values are its params), answered 200 once it has been routed;
 * any other request is refused with 403.
 */
public class Bridge
{
	private final SmvApplication app;
	private ServerSocket server = null;

	public Bridge(SmvApplication app)
	{
		this.app = app;
	}

	public int start() throws IOException
	{
		this.server = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread("smv-bridge")
		{
			@Override
			public void run()
			{
				// Connections are handled one after another on this thread, so a request waiting
				// on routing holds back the next for up to ten seconds.
				while (!Bridge.this.server.isClosed())
				{
					// try-with-resources closes each client socket after its answer, which matches
					// the Connection: close header. Any exception is printed and the loop goes on
					// to the next connection.
					try (Socket socket = Bridge.this.server.accept())
					{
						Bridge.this.serve(socket);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		};
		// As a daemon, the thread does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		return(this.server.getLocalPort());
	}

	private void serve(Socket socket) throws Exception
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		String line = reader.readLine();
		// Only the request line is read; headers and body are ignored. "GET
		// /?secret=S&pack=P&name=N HTTP/1.1" splits into three parts, the second being the path
		// and query. A null or one-word line leaves status 403.
		String[] request = (line != null ? line.split(" ") : new String[0]);
		int status = 403;
		if (request.length >= 2)
		{
			// Prefixing a host makes the path parse as a URL, so getQueryParameter returns decoded
			// values.
			Uri uri = Uri.parse("http://localhost" + request[1]);
			if (this.app.secret != null && this.app.secret.equals(uri.getQueryParameter("secret"))
				&& uri.getQueryParameter("pack") != null && uri.getQueryParameter("name") != null)
			{
				HashMap<String,String> params = new HashMap<String,String>();
				for (String key : uri.getQueryParameterNames())
				{
					// For example, ?secret=S&pack=view-test&name=hello&x=1 gives params {x=1},
					// since secret, pack and name are kept out.
					if (!"secret".equals(key) && !"pack".equals(key) && !"name".equals(key))
						params.put(key, uri.getQueryParameter(key));
				}
				final Event event = new Event(uri.getQueryParameter("pack"), uri.getQueryParameter("name"), params);
				// route runs on the handler's thread, where it uses the web view and shows toasts.
				// The latch lets this socket thread wait for it to finish.
				final CountDownLatch routed = new CountDownLatch(1);
				this.app.handler.post(new Runnable()
				{
					public void run()
					{
						Bridge.this.app.router.route(event);
						routed.countDown();
					}
				});
				// 504 means routing did not finish within ten seconds; the posted event can still
				// be routed after the answer.
				status = (routed.await(10, TimeUnit.SECONDS) ? 200 : 504);
			}
		}
		// Content-Length counts characters, which equals the byte count here because every body is
		// ASCII.
		String body = (status == 200 ? "routed" : status == 403 ? "refused" : "timeout");
		OutputStream out = socket.getOutputStream();
		out.write(("HTTP/1.1 " + status + " " + body + "\r\nContent-Type: text/plain\r\nContent-Length: "
			+ body.length() + "\r\nConnection: close\r\n\r\n" + body).getBytes("UTF-8"));
		out.flush();
	}
}
