/*
 * Runs a single background worker that sends queued mail-service requests as HTTP POSTs and turns
 * the XML replies into objects for a listener. Each public request method packs alternating
 * name/value strings into a MenuItem and appends it to a shared Vector. The worker thread waits on
 * that Vector, takes the oldest item, builds the URL and form data, opens the stream, checks the
 * response envelope, then dispatches on the item's kind to a parser. When a token is missing, or
 * the server returns error code 2, the worker logs in inline with the stored credentials, and it
 * retries that request at most once. The worker reads stopRequested between steps; once it is set,
 * the loop ends and getInstance builds a fresh instance and thread.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The private login, envelope and parse methods are reached only from run (directly or through
 * buildPostData), so they share currentRequest, parser and results on the worker thread without
 * locks.
 */
public final class NetworkConnectivity implements Runnable  {
	
	// This is a singleton class so private constructor
	private NetworkConnectivity() {
		// The queue also serves as the lock and wait/notify monitor between callers that enqueue
		// and the worker that dequeues.
		requestQueue = new Vector();
		secure = false;
		// Passed to HttpUtil.open on every request, including logins and the retry after a token
		// refresh.
		maxRetries = 4;
		parser = new PullParser();
		// Scratch list that each table parser clears before filling it and then copies into a
		// typed array.
		results = new Vector();
		
		// run the garbage collector before
		// the worker thread starts
		System.gc();
	}

	// singleton (recreated after a stop request)
	public static NetworkConnectivity getInstance() {
		// This amounts to instance == null || instance.stopRequested. After stop() a new instance
		// with its own empty queue and thread replaces the old one, so requests still queued on
		// the old instance are not carried over; the old loop skips them and exits.
		if ((instance != null && instance.stopRequested) ||
				instance == null) {
			instance = new NetworkConnectivity();
			// The thread starts only after the constructor has finished, so run sees fully
			// initialised fields.
			instance.workerThread = new Thread(instance);
			instance.workerThread.start();
		}
		return instance;
	}

	// tells worker thread to finish as soon
	// as possible; the next call to the
	// getInstance method creates a new
	// worker thread
	public synchronized void stop() {
		// The flag is set before the notify, so the woken worker re-checks its wait loop, sees the
		// stop and leaves.
		stopRequested = true;
		synchronized (requestQueue) {
			try {
				// notify must be called while holding requestQueue's monitor, hence the nested
				// block; only the single worker thread waits on it.
				requestQueue.notify();
			} catch (Exception e) {
				Log.warning(e.toString());
			}
		}
	}
	
	// returns empty (0), busy with command (1),
	// or with backlog of commands (2)
	public int getQueueStatus() {
		// Example: the worker has taken an item and nothing else is queued gives 1; one running
		// plus two waiting gives 2. The worker sets currentRequest under this same lock, so the
		// three states are read consistently.
		synchronized (requestQueue) {
			if (currentRequest == null && requestQueue.size() == 0)
				return 0;
			if (currentRequest != null && requestQueue.size() == 0)
				return 1;
			return 2;
		}
	}
	
	/**
	 * Builds an application/x-www-form-urlencoded body: optional auth_token first, then each
	 * name/value pair joined by '&'. Names are appended as they are and only values go through
	 * HttpUtil.encode. Example: token "abc" and params {"page","3","do_fetch","true"} give
	 * "auth_token=abc&page=3&do_fetch=true". If a needed login fails or throws, the result is an
	 * empty string.
	 */
	private String buildPostData(MenuItem cmd)
		throws PositionedException, IOException {
		StringBuffer buf = new StringBuffer(); 
		
		// add auth token if requested
		// but auth token is missing,
		// login to retrieve it. 
		if (cmd.needsToken) {
			// The literal text "null" also counts as a missing token.
			if (authToken == null || authToken.equals("null")) {
				boolean result = false;
				try {
					// login clears the field first and sets authToken only on success, so after a
					// true result the token appended below is non-null.
					result = login(userName, password);
				} catch (Exception e) {
					Log.warning("generatePostData login:"+e.toString());
					return "";
				}
				if (!result)
					return "";
			} 
			buf.append("auth_token=");
			buf.append(HttpUtil.encode(authToken));
		}
			
		// add parameters
		if (cmd.params != null) {
			// Entry i*2 is a name and i*2+1 its value; the integer division means an odd-length
			// array such as 5 entries yields 2 pairs and drops the last entry.
			for (int i=0; i<cmd.params.length/2; i++) {
				// The separator is added only once something is in the buffer, so a request
				// without a token starts directly with its first name.
				if (buf.length() > 0)
					buf.append("&");
				buf.append(cmd.params[i*2]);
				buf.append("=");
				buf.append(HttpUtil.encode(cmd.params[i*2+1]));
			}
		}
		
		return buf.toString();
	}

	// Main worker thread
	public final void run() {
		// Declared outside the loop and reset to null for each request under the lock, so the
		// finally block closes only the current response.
		InputStream stream = null;
		int retries;
		boolean result;
		String url, postData;
		ByteArrayOutputStream baos;
		byte[] bytes;
		int data;
		
		while (stopRequested == false) {
			// Each iteration begins with a 2 second pause, so consecutive requests start at least
			// that far apart; a stop arriving during the pause takes effect after it.
			try { Thread.sleep(2000); } catch (Exception ex) {}
			
			// clear the previous request
			if (currentRequest != null)
				currentRequest = null;
			
			// Wait for a new command to
			// arrive on our queue
			synchronized(requestQueue) {
				// The loop re-checks after every wake-up, so a spurious wake or the notify from
				// stop() cannot pass an empty queue to the code below.
				while (requestQueue.size() == 0 && !stopRequested) {
					try {
			            requestQueue.wait();
					} catch (InterruptedException e) {
					}
				}
				// skip the request when a stop
				// was requested
				if (stopRequested)
					continue;
				// The oldest item is taken first, in FIFO order, and it is published as
				// currentRequest while still under the lock so getQueueStatus sees it.
				currentRequest = (MenuItem)requestQueue.elementAt(0);
				requestQueue.removeElementAt(0);
				stream = null;
			}
		
			// performing the actual HTTP request
			now:
			try {
				// login request
				if (currentRequest.kind == 0) {
					result = false;
					retries = 0;
					
					try {
						result = login(userName, password);
					} catch (IOException e) {
						// A connection failure during login is reported with status 2 and code 1;
						// the finally block still runs.
						if (!stopRequested)
							listener.pushItem(currentRequest,
									2, 
									Localizer.localize("Unable to connect to the web service, please try again later. (F)"),
									1);
						break now; // finally
					}
					
					if (!result) {
						if (!stopRequested)
							listener.pushItem(currentRequest,
									1, 
									Localizer.localize("The provided user name or password is incorrect. Please try again."),
									1);
					} else {
						if (!stopRequested)
							listener.pushItem(currentRequest, 0, null, 0);
					}
					// login already sets loggedIn on success; this line also clears it when the
					// login is rejected.
					loggedIn = result;
					break now;
				}
				
				// prepare post data (auth token and parameters)
				if ((postData = buildPostData(currentRequest)) == null)
					postData = "";
							
				// build request URL
				url = baseUrl + currentRequest.path;
				
				if (stopRequested)
					break now; // skip to the finally block
				
				// update statistics (net load)
				MailController.getInstance().addUploadedBytes(url.length());
				MailController.getInstance().addUploadedBytes(postData.length());
				
				// get the input stream reference
				stream = HttpUtil.open(url, postData, secure, maxRetries);
				
				// HttpUtil.open signals a communication failure by returning null; it is reported
				// with status 2 and code -1.
				if (stream == null) {
					// communication error
					if (!stopRequested)
						listener.pushItem(currentRequest,
								2, 
								"Unable to connect to the web service, please try again later. (G)",
								-1);
					break now; // use break so the lower blocks get executed
				}
				// image request: read the raw bytes
				if (currentRequest.kind == 22) {
					baos = new ByteArrayOutputStream();
					Log.notice("Opening attachment stream");
					while (!stopRequested && (data = stream.read()) != -1)
						baos.write((byte)data);
					Log.notice("1");
					bytes = baos.toByteArray();
					Log.notice("2");
					if (!stopRequested) {
						Log.notice("3");
						// The image bytes are delivered before the completion item, so the
						// listener already holds them when it is told the request finished.
						listener.pushImage(bytes);
						Log.notice("4");
						listener.pushItem(
								currentRequest,
								0,
								null,
								0
								);
						Log.notice("5");
					}
					break now; // use break so that the finally block gets entered
				}
				// All XML responses are decoded as UTF-8; the same parser is then used by
				// parseEnvelope and by the body parsers.
				parser.setInput(stream, "UTF-8");
				
				// Parse response envelope and retry
				// when authentication failes. Only
				// retry once.
				if (!stopRequested && !parseEnvelope(4)) {
					if (needsLogin) {
						needsLogin = false;
						// Clearing the token means that if the login just below is skipped because
						// of a stop, buildPostData tries to log in again, gets false, and returns
						// an empty string, which ends the request.
						authToken = null;
						
						// request a new token and try again
						if (!stopRequested && !login(userName, password))
							break now; // skip to the finally block
						
						// Change the parameters to use the new token
						postData = buildPostData(currentRequest);
						// An empty result here means the login inside buildPostData failed.
						if (postData.length() == 0)
							break now; // skip to the finally block
						
						// update statistics
						if (!stopRequested) {
							MailController.getInstance().addUploadedBytes(url.length());
							MailController.getInstance().addUploadedBytes(postData.length());
							// Only one retry happens, because needsLogin was cleared above and a
							// second envelope failure breaks out instead of looping.
							stream = HttpUtil.open(url, postData, secure, maxRetries);
						}
						
						if (stream == null) {
							// communication error
							if (!stopRequested)
								listener.pushItem(currentRequest,
										2, 
										"Unable to connect to the web service, please try again later.(B)",
										-1);
							break now; // use break so the lower blocks get executed
						}
						parser.setInput(stream, "UTF-8");
						// A second envelope failure ends the request with whatever parseEnvelope
						// already reported.
						if (!stopRequested && !parseEnvelope(4))
							break now; // exit parser and finally blocks
					} else {
						break now; // exit parser and finally blocks
					}
				}
				// A token-bearing request that passed the envelope check shows that the session is
				// valid.
				if (currentRequest.needsToken)
					loggedIn = true;
						
				// Parse response contents
				if (!stopRequested && currentRequest.kind == 1) {
					// The data for fetching messages for a new service
					// is contained in both one <email_service> element
					// and a list of <msg> elements.
					Service service = null;
					// A kind 1 response holds one <email_service> element followed by a <msgl>
					// message list, so both parsers run against the same stream in that order.
					MailMessage[] records;
					
					if (!stopRequested)
						service = parseEmailService();
					if (!stopRequested && service != null)
						listener.pushService(service.serviceId, service);
					
					// parseMessageList returns null after a stop or after a parse failure it has
					// already reported.
					if ((records = parseMessageList()) != null) {
						if (!stopRequested)
							listener.pushMessages(currentRequest, records);  
					}
				} else if (!stopRequested && currentRequest.kind == 2) {
					MailMessage message = 
						parseMessage();
					if (!stopRequested && message != null)
						listener.pushMessageBody(currentRequest.id, message);
				} else if (!stopRequested && currentRequest.kind == 7) {
					// For kind 7 the parse outcome held in currentRequest.ok is what drives the
					// completion report below.
					parseEmailService();
				} else if (!stopRequested && currentRequest.kind == 8) {
					Service[] records = parseEmailServices();
					if (!stopRequested && records != null)
						listener.pushServices(records);
				} else if (!stopRequested && currentRequest.kind == 13) {
					// Kinds 13 and 23 (loadContacts) share the same contacts parser and listener
					// call.
					TabSeparatedRecord[] records = parseContacts();
					if (!stopRequested && records != null)
						listener.pushContacts(records);
				} else if (!stopRequested && currentRequest.kind == 23) {
					TabSeparatedRecord[] records = parseContacts();
					if (!stopRequested && records != null)
						listener.pushContacts(records);
				} else if (!stopRequested && currentRequest.kind == 12) {
					// Kind 12 is fetchImapFolders.
					String[] records = parseFolderList();
					if (!stopRequested && records != null)
						listener.pushFolders(records);
				}
				
				// Report completion when the response
				// was parsed successfully
				if (currentRequest.ok) {
					if (!stopRequested) {
						listener.pushItem(currentRequest, 0, null, 0);
					}
				}
			} catch (UTFDataFormatException e) {
				Log.error(e.toString());
				if (!stopRequested)
					listener.pushItem(currentRequest,
							3, 
							Localizer.localize("Error parsing response from server. "), 
							-1);
			} catch (IOException e) {
				Log.error(e.toString());
				if (!stopRequested)
					listener.pushItem(currentRequest,
							2, 
							"Unable to connect to the web service, please try again later. (E) "+e.getMessage(), 
							-1);
			} catch (PositionedException e) {
				Log.error(e.toString());
				if (!stopRequested)
					listener.pushItem(currentRequest,
							3, 
							Localizer.localize("Error parsing response from server. ")+e.getMessage(), 
							-1);
			} catch (Exception e) {
				Log.error(e.toString());
				System.out.println("Generic exception in NetworkConnectivity main loop:");
				e.printStackTrace();
				// This matches only an exception whose whole toString() is exactly
				// "HTTP_INTERNAL_ERROR"; such a failure is reported with status 6 and the
				// exception's message.
				if (!stopRequested && e.toString().equals("HTTP_INTERNAL_ERROR")) {
					listener.pushItem(currentRequest,
							6, 
							e.getMessage(), 
							-1);
				} else {
					if (!stopRequested)
						listener.pushItem(currentRequest,
								3,
								Localizer.localize("Error parsing response from server. ") + e.getMessage(),
								-1);
				}
			} finally {
				// make sure the stream is closed
				try { stream.close(); } catch (Exception e) {}
			}
		} // main loop
	}

	/**
	 * Test the credentials and establish an auth token
	 */
	private boolean login(String name, String password) throws PositionedException, IOException {
		// Posts the credentials, checks the envelope, stores the returned token and passes the
		// services listed in the same reply to the listener. Every failure goes to the listener
		// against currentRequest, which is the request that needed the token.
		InputStream stream;
		boolean result = false;
		String url, authToken, postData;
		StringBuffer buf = new StringBuffer();
		
		// Reset the authentication token
		this.authToken = null;
		
		if (stopRequested)
			return false;
		
		if (name == null || password == null) {
			listener.pushItem(currentRequest,
					1, 
					"User name or password not set", 
					1);
			return false;
		}
		
		if (stopRequested)
			return false;
		
		// compile POST data
		buf.append("user_login=");
		buf.append(HttpUtil.encode(name));
		
		buf.append("&user_password=");
		buf.append(HttpUtil.encode(password));

		postData = buf.toString();
		// The login endpoint is fixed and sits under the same baseUrl as every other request.
		url = baseUrl+"/login/do_login";
		
		// update statistics (net load)
		if (!stopRequested) {
			MailController.getInstance().addUploadedBytes(url.length());
			MailController.getInstance().addUploadedBytes(postData.length());
		}

		// set-up connection and post data
		if ((stream = HttpUtil.open(url, postData, secure, maxRetries)) == null)  {
			if (!stopRequested)
				listener.pushItem(currentRequest,
						2, 
						"Unable to connect to the web service, please try again later. (C)", 
						-1);
			return false;
		}
		
		parser.setInput(stream, "UTF-8");
		// A false result is also reported as a bad login here, even when parseEnvelope has already
		// pushed its own error item or only set needsLogin for code 2, so the listener can receive
		// two items.
		if (!parseEnvelope(1)) {
			if (!stopRequested)
				listener.pushItem(currentRequest,
						1, 
						Localizer.localize("Unable to login - your login name or password is incorrect."),
						-1);
			return false;
		}

		// Read the xml response
		authToken = XmlHelper.readTextContent(parser, "token");
		if (authToken == null || authToken.length() == 0) {
			if (!stopRequested)
				listener.pushItem(currentRequest,
						1, 
						"Authentication code missing from server response", 
						1);
			return false;
		}
		this.authToken = authToken;

		try {
			// The token is also saved to Storage; any failure while saving is ignored, so the
			// login still succeeds.
			Storage.userKey = authToken;
			Storage.saveUserInfo();
		} catch (Exception e) {}
		
		// The reply must contain a <services> element after the token; entering it positions the
		// parser for parseEmailServices.
		result = XmlHelper.enterTag(parser, "services");
		if (!result) {
			if (!stopRequested)
				listener.pushItem(currentRequest,
						1, 
						"List of service missing from response message", 
						-1);
			return false;
		}
		
		// pass the parsed services to the listener
		if (!stopRequested) {
			// parseEmailServices rewrites currentRequest.ok, so for a login started by
			// buildPostData the request's ok flag is set again later by its own envelope check.
			Service[] services = parseEmailServices();
			listener.pushServices(services);
		}
		
		loggedIn = true;
		return true;
	}
	
	/**
	 * Put a message request on the command queue.
	 * @param cmd the request to execute
	 * @return the serial id of the request
	 */
	private int enqueueRequest(MenuItem cmd) {
		// Appends the item, wakes the worker, and returns the serial carried by the item so
		// callers can match later listener items to it.
		int serial;
		synchronized (requestQueue) {
			requestQueue.addElement(cmd);
			// Adding and notifying under the same lock the worker waits on means a wake-up cannot
			// be lost between the worker's size check and its wait.
			requestQueue.notify();
			// return a serial id
			serial = cmd.serial;
		}
		return serial;
	}
	
	/**
	 * Parse and verify the items common to all responses, such as
	 * error and authentication codes.
	 * @param errorCode error type reported to the listener when the
	 * response holds an error
	 * @throws PositionedException
	 * @throws IOException
	 */
	private boolean parseEnvelope(int errorCode)
		throws PositionedException, IOException {
		// Default message used when no <rsp> element is present; together with errCode -1 it is
		// what the listener receives.
		String msg = "Response envelope not found";
		String msgStr = null;
		String codeStr = null;
		String detail;
		int errCode = -1;
		
		// a response is OK if it starts with a <rsp>
		// element whose 'stat' attribute equals 'ok'.
		currentRequest.ok = XmlHelper.peekTag(parser, "rsp");
		// &= evaluates its right side even when the tag check failed, so readAttribute is called
		// on whatever element the parser is at.
		currentRequest.ok &= "ok".equals(XmlHelper.readAttribute(parser, "stat"));
		
		// otherwise read the error details
		if (!currentRequest.ok) {
			// An <err> child supplies the msg and code attributes, and an optional <message> text
			// that is appended after a newline. Example: msg "Bad id", code "5", text "no such
			// service" gives "Bad id\nno such service" with code 5.
			if (XmlHelper.peekTag(parser, "err")) {
				msg = XmlHelper.readAttribute(parser, "msg");
				if (msg == null)
					msg = "";
				codeStr = XmlHelper.readAttribute(parser, "code");
				try {
					// A non-numeric code such as "x" leaves errCode at -1.
					errCode = codeStr != null ? Integer.parseInt(codeStr) : -1;
				} catch (Exception e) {}
				detail = XmlHelper.readTextContent(parser, "message");
				if (detail != null && detail.length() > 0)
					msg = msg + "\n" + detail;
			} else if ("fail".equals(XmlHelper.readAttribute(parser, "stat"))) {
				if (!stopRequested)
					listener.pushItem(currentRequest,
							2,
							"",
							-1);
				return false;
			}
			
			// error code 2: a new auth token is needed
			if (errCode == 2) {
				// No listener item is sent for code 2, because run handles it by logging in and
				// retrying.
				needsLogin = true;
				return false;
			}

			// Any other error clears needsLogin and is reported with the caller's status and the
			// parsed code, e.g. pushItem(req, 4, msg, 5) from run.
			needsLogin = false;
			if (!stopRequested)
				listener.pushItem(
						currentRequest,
						errorCode,
						msg,
						errCode
				);
		}
		return currentRequest.ok;
	}
	
	/**
	 * Parse the list of services.
	 */
	private Service[] parseEmailServices() throws PositionedException, IOException {
		// Reads every <email_service> inside <email_services> and returns them as an array. The
		// array is empty rather than null when the section is missing or has no usable entries.
		results.removeAllElements();
		Service[] result = null;
		Enumeration enu;
		int i = 0;
		Service service;
		
		currentRequest.ok = XmlHelper.enterTag(parser, "email_services");
		// parseEmailService rewrites currentRequest.ok, so one malformed service ends the loop
		// while keeping the services already collected.
		while (currentRequest.ok) {
			if (!XmlHelper.findTag(parser, "email_service"))
				break;
			service = parseEmailService();
			if (service != null)
				results.addElement(service);
		}
		// The end-tag result is not added to ok, so a missing </email_services> does not fail the
		// list.
		XmlHelper.skipEndTag(parser, "email_services");
		
		// create a typed array
		result = new Service[results.size()];
		i = 0;
		enu = results.elements();
		while (enu.hasMoreElements())
			result[i++] = (Service)enu.nextElement();
		
		return result;
	}
	
	/**
	 * Parse the details of a single service.
	 */
	private Service parseEmailService() throws PositionedException, IOException {
		// Reads the name/value children of one <email_service> element. Unknown names are ignored,
		// and a non-numeric number leaves that field at its default, e.g. a missing "unread" keeps
		// 0.
		int serviceId = -1;
		int unreadCount = 0;
		int count = 0;
		int hiId = 0;
		int los = 0;
		String serviceName = null;
		String serviceProtocol = null;
		String address = null;
		String param = null;
		String[] pv;
		Service service = null;
		
		currentRequest.ok = XmlHelper.enterTag(parser, "email_service");
		while (!stopRequested && currentRequest.ok) {
			pv = XmlHelper.readNameValuePair(parser);
			if (pv == null)
				break;

			try {
				if ("id".equals(pv[0])) {
					serviceId = Integer.parseInt(pv[1]);
				} else if ("name".equals(pv[0])) {
					serviceName = pv[1];
				} else if ("address".equals(pv[0])) {
					address = pv[1];
				} else if ("protocol".equals(pv[0])) {
					serviceProtocol = pv[1];
				} else if ("unread".equals(pv[0])) {
					unreadCount = Integer.parseInt(pv[1]);
				} else if ("count".equals(pv[0])) {
					count = Integer.parseInt(pv[1]);
				} else if ("hi_id".equals(pv[0])) {
					hiId = Integer.parseInt(pv[1]);
				} else if ("los".equals(pv[0])) {
					los = Integer.parseInt(pv[1]);
				}
			} catch (NumberFormatException e) {}
		}
		currentRequest.ok &= XmlHelper.skipEndTag(parser, "email_service");
		// A service is valid only with an id of 0 or more and a name. Example: id "7" and name
		// "Work" pass; a missing name reports status 3 and returns null.
		currentRequest.ok &= serviceId > -1 && serviceName != null;
		
		if (!stopRequested && !currentRequest.ok) {
			listener.pushItem(
				currentRequest,
				3,
				"Failed to parse service details",
				-1);
		} else if (!stopRequested) {
			service = new Service(
				serviceId,
				serviceName,
				serviceProtocol,
				address,
				unreadCount,
				count,
				hiId,
				los
			);
		}
		
		// The result is also null when a stop was requested, even if the element parsed.
		return service;
	}
	
	/**
	 * Parse the list of messages returned by a query.
	 */
	private MailMessage[] parseMessageList()
			throws PositionedException, IOException, Exception {
		// Parses every <msg> inside <msgl> into a MailMessage. A single message without a valid id
		// sets ok to false, which stops the loop and makes the whole list fail with status 3 and a
		// null result.
		results.removeAllElements();
		
		// make compact array of message objects
		Enumeration enu;
		int count = 0;
		MailMessage[] rows = null;

		int messageId = -1;
		int bodySize = -1;
		int shown = 0;
		int offset = 0;
		long dateTime = 0;
		String displayDate = null;
		String subjectStr = null;
		String fromName = null;
		String toName = null;
		String displayBodyText = null;
		String contentType = null;
		int[] attachmentIds = null;
		String[] attachmentNames = null;
		boolean isForwarded = false;
		boolean isReplied = false;
		boolean isSeen = false;
		boolean hasImages = false;
		boolean hasAttachments = false;
		String[] pair;

		currentRequest.ok = XmlHelper.enterTag(parser, "msgl");
		while (!stopRequested && currentRequest.ok) {
			if (!XmlHelper.findTag(parser, "msg")) {
				break;
			}

			// Every field is reset for each <msg>, so values from the previous message cannot
			// carry over into one that omits them.
			messageId = -1;
			bodySize = -1;
			shown = 0;
			offset = 0;
			dateTime = 0;
			displayDate = null;
			subjectStr = null;
			fromName = null;
			toName = null;
			displayBodyText = null;
			contentType = null;
			attachmentIds = null;
			attachmentNames = null;
			isForwarded = false;
			isReplied = false;
			isSeen = false;
			hasImages = false;
			hasAttachments = false;

			parser.mark();

			while (currentRequest.ok) {
				// The inner loop ends at </msg>, or when a name/value read returns null.
				if (XmlHelper.isEndTag(parser, "msg"))
					break;
				
				// A <body> child supplies the content type from its enc attribute and the text.
				// Malformed UTF text becomes a placeholder, so one bad body does not fail the
				// list.
				if (XmlHelper.findTag(parser, "body")) {
					XmlHelper.peekTag(parser, "body");
					try {
						contentType = XmlHelper.readAttribute(parser, "enc");
					} catch (Exception e) {}
					try {
						displayBodyText = XmlHelper.readTextContent(parser, "body");
					} catch (UTFDataFormatException e) {
						displayBodyText = "Body contained malformed data";
					}
				} else if (XmlHelper.findTag(parser, "attachments")) {
					XmlHelper.enterTag(parser, "attachments");
					Vector nameVector = new Vector();
					Vector idVector = new Vector();
					while (XmlHelper.findTag(parser, "attachment")) {
						XmlHelper.enterTag(parser, "attachment");
						while (!XmlHelper.isEndTag(parser, "attachment")) {
							pair = XmlHelper.readNameValuePair(parser);
							if (pair == null)
								break;
							if (pair[0].equals("id"))
								idVector.addElement( new Integer(Integer.parseInt(pair[1])));
							if (pair[0].equals("name"))
								nameVector.addElement(pair[1]);
						}
						XmlHelper.skipEndTag(parser, "attachment");
						if (XmlHelper.isEndTag(parser, "attachments")) 
							break;
					}
					attachmentNames = new String[nameVector.size()];
					int index = 0;
					Enumeration en = nameVector.elements();
					while (en.hasMoreElements())
						attachmentNames[index++] = (String)en.nextElement();
					attachmentIds = new int[idVector.size()];
					index = 0;
					en = idVector.elements();
					while (en.hasMoreElements())
						attachmentIds[index++] = ((Integer) en.nextElement()).intValue();
					nameVector.removeAllElements();
					idVector.removeAllElements();
					currentRequest.ok &= XmlHelper.skipEndTag(parser, "attachments");
				} else {
					// Every other child is a name/value pair. Boolean flags are true only for the
					// exact text "true", and a bad number is logged and leaves its default, e.g.
					// size "abc" keeps bodySize at -1.
					pair = XmlHelper.readNameValuePair(parser);
					if (pair == null)
						break;
		
					try {
						if ("id".equals(pair[0])) {
							messageId = Integer.parseInt(pair[1]);
						} else if ("time".equals(pair[0])) {
							dateTime = Long.parseLong(pair[1]);
						} else if ("date".equals(pair[0])) {
							displayDate = pair[1];
						} else if ("sub".equals(pair[0])) {
							subjectStr = pair[1];
						} else if ("from".equals(pair[0])) {
							fromName = pair[1];
						} else if ("to".equals(pair[0])) {
							toName = pair[1];
						} else if ("fwd".equals(pair[0])) {
							isForwarded = "true".equals(pair[1]);
						} else if ("rply".equals(pair[0])) {
							isReplied = "true".equals(pair[1]);
						} else if ("seen".equals(pair[0])) {
							isSeen = "true".equals(pair[1]);
						} else if ("img".equals(pair[0])) {
							hasImages = "true".equals(pair[1]);
						} else if ("att".equals(pair[0])) {
							hasAttachments = "true".equals(pair[1]);
						} else if ("size".equals(pair[0])) {
							bodySize = Integer.parseInt(pair[1]);
						} else if ("shown".equals(pair[0])) {
							shown = Integer.parseInt(pair[1]);
						} else if ("offs".equals(pair[0])) {
							offset = Integer.parseInt(pair[1]);
						} 
					} catch (NumberFormatException e) {
						Log.warning(e.toString());
					} 
				}
			}

			currentRequest.ok &= XmlHelper.skipEndTag(parser, "msg");
			// A message is kept only with an id of 0 or more; otherwise ok becomes false and ends
			// both loops.
			currentRequest.ok &= messageId > -1;
			
			// add the message when it was parsed successfully
			if (currentRequest.ok) {
				results.addElement(
					new MailMessage(
						messageId,
						dateTime,
						displayDate,
						subjectStr,
						fromName,
						toName,
						isForwarded, 
						isReplied,
						isSeen,
						hasImages,
						hasAttachments,
						bodySize,
						shown,
						offset,
						displayBodyText,
						contentType,
						attachmentNames, attachmentIds
					)
				);
			}
		} 
		
		currentRequest.ok &= XmlHelper.skipEndTag(parser, "msgl");
		if (!stopRequested && !currentRequest.ok) {
			listener.pushItem(
					currentRequest,
					3,
					"Failed to parse folder list",
					-1
			);
			return null;
		}

		// After a stop the list is dropped without a listener item.
		if (stopRequested)
			return null;
		
		// convert to compact array
		rows = new MailMessage[results.size()];
		count = 0;
		enu = results.elements();
		while (enu.hasMoreElements())
			rows[count++] = (MailMessage)enu.nextElement();
		return rows;
	}
	
	/**
	 * Get the details of a single message - simply
	 * dispatch to the method that parses message
	 * lists and return the first (and only element).
	 */
	private MailMessage parseMessage()
			throws PositionedException, IOException, Exception {
		// The single-message reply uses the same <msgl>/<msg> layout, so the list parser is reused
		// and its first entry returned; an empty list gives null. The local results shadows the
		// field.
		MailMessage[] results = null;
		
		results = parseMessageList();
		return (results != null && results.length != 0)
			? results[0] : null;
	}
	
	/**
	 * Get all or filtered list of contacts.
	 */
	private TabSeparatedRecord[] parseContacts()
			throws PositionedException, IOException {
		results.removeAllElements();
		
		String[] pair;
		int recordId;
		TabSeparatedRecord contact;
		TabSeparatedRecord[] result;
		Enumeration enu;
		int count;
		
		// Parses each <contact> inside <contacts>, which needs an id of 0 or more.
		currentRequest.ok = XmlHelper.enterTag(parser, "contacts");
		while (currentRequest.ok) {
			if (!XmlHelper.findTag(parser, "contact"))
				break;
                    
			recordId = -1;
			String email = null, fname = null,
					mname = null, lname = null,
					org = null, dept = null,
					title = null;
			
			parser.mark();
                    
			while (currentRequest.ok) { 
				pair = XmlHelper.readNameValuePair(parser);
				if (pair == null)
					break;
	
				try {
					// Keys map to the constructor in the order written: email, then name, p1, p2,
					// p3, p4 and addr fill the following arguments; "upd" and unknown keys are
					// skipped.
					if ("id".equals(pair[0])) {
						recordId = Integer.parseInt(pair[1]);
					} else if ("upd".equals(pair[0])) { // ignore this one
					} else if ("email".equals(pair[0])) {
						email = pair[1];
					} else if ("name".equals(pair[0])) {
						fname = pair[1];
					} else if ("p1".equals(pair[0])) {
						mname = pair[1];
					} else if ("p2".equals(pair[0])) {
						lname = pair[1];
					} else if ("p3".equals(pair[0])) {
						org = pair[1];
					} else if ("p4".equals(pair[0])) {
						dept = pair[1];
					} else if ("addr".equals(pair[0])) {
						title = pair[1];
					} 
				} catch (NumberFormatException e) {}
			}
			currentRequest.ok &= XmlHelper.skipEndTag(parser, "contact");
			currentRequest.ok &= recordId > -1;
			
			// add the contact when it was parsed successfully
			if (currentRequest.ok) {
	            contact =
	                new TabSeparatedRecord(
	                    recordId,
	                    email,
	                    fname,
	                    mname,
	                    lname,
	                    org,
	                    dept,
	                    title
	                );
	            // Every parsed contact starts out selected.
	            contact.selected = true;
	            results.addElement(contact);
	        }
	    }

		currentRequest.ok &= XmlHelper.skipEndTag(parser, "contacts");
		// A failure here returns null without a listener item; run then skips pushContacts, and
		// the false ok flag suppresses the completion item.
		if (!currentRequest.ok)
			return null;
		
		// convert to a typed array
		result = new TabSeparatedRecord[results.size()];
		count = 0;
		enu = results.elements();
		while (enu.hasMoreElements())
			result[count++] = (TabSeparatedRecord)enu.nextElement();
		return result;
	}

	/**
	 * Get the list of IMAP folders matching the service
	 * credentials.
	 */
	private String[] parseFolderList()
			throws PositionedException, IOException {
		results.removeAllElements();
		
		String[] pair;
		String[] result;
		Enumeration enu;
		int count;
		
		// Collects the value of each "name" pair inside <imap_folders>. Example: name INBOX and
		// name Sent give {"INBOX", "Sent"}; other pair names are ignored.
		currentRequest.ok = XmlHelper.enterTag(parser, "imap_folders");
		while (currentRequest.ok) {
			pair = XmlHelper.readNameValuePair(parser);
			if (pair == null)
				break;
                    
			if ("name".equals(pair[0])) {
	            results.addElement(pair[1]);
			}
	    }

		currentRequest.ok &= XmlHelper.skipEndTag(parser, "imap_folders");
		// A missing end tag fails the whole list with status 3 and a null result.
		if (!currentRequest.ok) {
			if (!stopRequested)
				listener.pushItem(
						currentRequest,
						3,
						"Failed to parse list of folders",
						-1
				);
			return null;
		}
		
		// convert to a typed array
		result = new String[results.size()];
		count = 0;
		enu = results.elements();
		while (enu.hasMoreElements())
			result[count++] = (String)enu.nextElement();
		return result;
	}
	
	// ===========================================
	// Public interface
	// ===========================================
	
	public final void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
		// The token is dropped, so the next request that needs one logs in against the new URL.
		this.authToken = null;
	}
	
	public final void setCredentials(String name, String password, String authToken) {
		this.userName = name;
		this.password = password;
		// A null token, or the text "null", makes the first token-bearing request log in with the
		// given name and password.
		this.authToken = authToken;
	}
	
	public final int testConnection() {
		// Kind 20 carries no token and has no body parser, so its completion depends on the
		// envelope alone.
		return enqueueRequest(new MenuItem(20, "/login/test_connection/", false, null));
	}
	
	public final int requestLogin() {
		String[] params = {"client_version", MailController.getInstance().getVersion()};
		return enqueueRequest(new MenuItem(0, null, true, params));
	}
	
	public final int sendSmsPaymentInfo(String phone) {
		String[] params = {"pay_type", "sms", "phone", phone};
		return enqueueRequest(new MenuItem(25, "/user/payment_info/", true, params));
	}
	
	public final int sendCardPaymentInfo(String cardNumber, String cardExpiry, String cardName) {
		String[] params = {"pay_type", "cc", "cc_num", cardNumber, "cc_exp", cardExpiry, "cc_name", cardName};
		return enqueueRequest(new MenuItem(25, "/user/payment_info/", true, params));
	}
	
	public final int listMessages(int serviceId, int page, int maxMessages, int minimumId, int messageLength,
			boolean search, String searchTo, String searchFrom, String searchCc, String searchSubject) {
		// A search adds the four search fields to the list request; listMessages sends do_fetch
		// "true", while refreshMessages sends "false" and adds deleted_ids.
		if (search) {
			String[] params = {"max_messages", Integer.toString(maxMessages), "minimum_id", Integer.toString(minimumId),
					"message_length", Integer.toString(messageLength), "page", Integer.toString(page),
					"with_bodies", "true", "do_fetch", "true",
					"search_from", searchFrom, "search_to", searchTo, "search_cc", searchCc, "search_subj", searchSubject};
			return enqueueRequest(new MenuItem(1, "/email_message/list/", serviceId, true, params));
		}
		String[] params = {"max_messages", Integer.toString(maxMessages), "minimum_id", Integer.toString(minimumId),
				"message_length", Integer.toString(messageLength), "page", Integer.toString(page),
				"with_bodies", "true", "do_fetch", "true"};
		return enqueueRequest(new MenuItem(1, "/email_message/list/", serviceId, true, params));
	}
	
	public final int refreshMessages(int serviceId, int page, int maxMessages, int minimumId, int messageLength,
			String deletedIds, boolean search, String searchTo, String searchFrom, String searchCc,
			String searchSubject) {
		if (search) {
			String[] params = {"max_messages", Integer.toString(maxMessages), "minimum_id", Integer.toString(minimumId),
					"message_length", Integer.toString(messageLength), "page", Integer.toString(page),
					"with_bodies", "true", "do_fetch", "false",
					"deleted_ids", deletedIds, "search_from", searchFrom, "search_to", searchTo,
					"search_cc", searchCc, "search_subj", searchSubject};
			return enqueueRequest(new MenuItem(1, "/email_message/list/", serviceId, true, params));
		}
		String[] params = {"max_messages", Integer.toString(maxMessages), "minimum_id", Integer.toString(minimumId),
				"message_length", Integer.toString(messageLength), "page", Integer.toString(page),
				"with_bodies", "true", "do_fetch", "false",
				"deleted_ids", deletedIds};
		return enqueueRequest(new MenuItem(1, "/email_message/list/", serviceId, true, params));
	}
	
	public final int fetchMessage(int messageId, int messageLength, int messageOffset) {
		String[] params = {"message_length", Integer.toString(messageLength), "message_offset", Integer.toString(messageOffset)};
		return enqueueRequest(new MenuItem(2, "/email_message/show/", messageId, true, params));
	}
	
	public final int sendMessage(int serviceId, String to, String cc, String subject, String body,
			Vector attachments) {
		int extra = 0;
		if (attachments != null)
			extra = attachments.size();
		// The eight fixed entries are followed by the attachment strings, and buildPostData reads
		// the whole array as alternating name/value pairs.
		String[] params = new String[8 + extra];
		params[0] = "msg_to";
		params[1] = to;
		params[2] = "msg_cc";
		params[3] = cc;
		params[4] = "msg_subject";
		params[5] = subject;
		params[6] = "msg_body";
		params[7] = body;
		for (int i = 0; i < extra; i++)
			params[i + 8] = (String)attachments.elementAt(i);
		System.gc();
		return enqueueRequest(new MenuItem(4, "/compose/send_message/", serviceId, true, params));
	}
	
	public final int replyToMessage(int serviceId, String to, String cc, String subject, String body,
			Vector attachments, int replyToId) {
		int extra = 0;
		if (attachments != null)
			extra = attachments.size();
		// A reply adds the pair "reply" and the original id at indexes 8 and 9, so attachment
		// strings start at index 10.
		String[] params = new String[10 + extra];
		params[0] = "msg_to";
		params[1] = to;
		params[2] = "msg_cc";
		params[3] = cc;
		params[4] = "msg_subject";
		params[5] = subject;
		params[6] = "msg_body";
		params[7] = body;
		params[8] = "reply";
		params[9] = Integer.toString(replyToId);
		for (int i = 0; i < extra; i++)
			params[i + 10] = (String)attachments.elementAt(i);
		return enqueueRequest(new MenuItem(4, "/compose/send_message/", serviceId, true, params));
	}
	
	public final int forwardMessage(int serviceId, String to, String cc, String subject, String body,
			Vector attachments, int forwardedId) {
		int extra = 0;
		if (attachments != null)
			extra = attachments.size();
		String[] params = new String[10 + extra];
		params[0] = "msg_to";
		params[1] = to;
		params[2] = "msg_cc";
		params[3] = cc;
		params[4] = "msg_subject";
		params[5] = subject;
		params[6] = "msg_body";
		params[7] = body;
		// A forward uses the name "fwd" in place of "reply"; the rest of the layout matches
		// replyToMessage.
		params[8] = "fwd";
		params[9] = Integer.toString(forwardedId);
		for (int i = 0; i < extra; i++)
			params[i + 10] = (String)attachments.elementAt(i);
		return enqueueRequest(new MenuItem(4, "/compose/send_message/", serviceId, true, params));
	}
	
	public final int setSignature(String signature) {
		String[] params = {"signature", signature};
		return enqueueRequest(new MenuItem(26, "/user/set_signature/", true, params));
	}
	
	public final int fetchImage(int imageId, int width, int height) {
		// Width 120 and height 80 give the size value "120x80"; kind 22 replies are read as raw
		// bytes.
		String[] params = {"size", width + "x" + height};
		return enqueueRequest(new MenuItem(22, "/image/show/", imageId, true, params));
	}
	
	public final int signUp(String login, String password, String email, String phoneNumber) {
		String[] params = {"user[login]", login, "user[password]", password,
				"user[registration_email]", email, "user[phone_number]", phoneNumber};
		// Sign-up and forgotPassword send no token, so they work before any login.
		return enqueueRequest(new MenuItem(5, "/signup/create", false, params));
	}
	
	public final int forgotPassword(String email) {
		String[] params = {"email_address", email};
		return enqueueRequest(new MenuItem(16, "/login/do_forgot_password", false, params));
	}
	
	public final int changePassword(String oldPassword, String newPassword) {
		String[] params = {"user_password", oldPassword, "new_password", newPassword};
		return enqueueRequest(new MenuItem(6, "/user/do_password_change", true, params));
	}
	
	public final int loadServices() {
		return enqueueRequest(new MenuItem(8, "/service/list"));
	}
	
	public final int createService(String name, String emailAddress, String protocol, String login,
			String password, String host, String defaultFolder, boolean ssl, boolean useSmtp,
			String smtpServer, String smtpUser, String smtpPassword) {
		String[] params = {"email_service[name]", name, "email_service[email_address]", emailAddress,
				"email_service[protocol]", protocol, "email_service[host]", host,
				"email_service[login]", login, "email_service[password]", password,
				"email_service[default_folder]", defaultFolder, "email_service[ssl]", "" + ssl,
				"email_service[use_smtp]", "" + useSmtp, "email_service[smtp_server]", smtpServer,
				"email_service[smtp_user]", smtpUser, "email_service[smtp_password]", smtpPassword};
		return enqueueRequest(new MenuItem(9, "/email_service/create", true, params));
	}
	
	public final int updateService(int serviceId, String name, String emailAddress, String protocol,
			String login, String password, String host, String defaultFolder, boolean ssl, boolean useSmtp,
			String smtpServer, String smtpUser, String smtpPassword) {
		String[] params = {"email_service[name]", name, "email_service[email_address]", emailAddress,
				"email_service[protocol]", protocol, "email_service[host]", host,
				"email_service[login]", login, "email_service[password]", password,
				"email_service[default_folder]", defaultFolder, "email_service[ssl]", "" + ssl,
				"email_service[use_smtp]", "" + useSmtp, "email_service[smtp_server]", smtpServer,
				"email_service[smtp_user]", smtpUser, "email_service[smtp_password]", smtpPassword};
		// Same fields as createService, with the service id carried by the MenuItem and a
		// different kind and path.
		return enqueueRequest(new MenuItem(10, "/email_service/update/", serviceId, true, params));
	}
	
	public final int deleteService(int serviceId) {
		return enqueueRequest(new MenuItem(11, "/email_service/destroy/", serviceId, true, null));
	}
	
	public final int moveServiceFirst(int serviceId) {
		return enqueueRequest(new MenuItem(21, "/email_service/position_first/", serviceId, true, null));
	}
	
	public final int fetchImapFolders(String login, String password, String host, boolean ssl) {
		String[] params = {"login", login, "password", password, "host", host, "ssl", "" + ssl};
		// The IMAP details are sent without a token, and kind 12 replies are parsed by
		// parseFolderList.
		return enqueueRequest(new MenuItem(12, "/signup/imap_folders", false, params));
	}
	
	public final int loadContacts() {
		// Kind 23 replies go through parseContacts and then to pushContacts.
		return enqueueRequest(new MenuItem(23, "/contact/list"));
	}
	
	public final int createContactList(String contactList) {
		String[] params = {"contact_list", contactList};
		// Kind 24 has no body parser, so only the envelope decides completion.
		return enqueueRequest(new MenuItem(24, "/contact/create_list", true, params));
	}
	
	// ===========================================
	// Attributes
	// ===========================================
	
	// singleton
	private static NetworkConnectivity instance;
	
	// interface to user interface
	public ResultListener listener;
	
	// attributes
	private Vector requestQueue;
	/**
	 * Written only by the worker and cleared at the start of each loop pass; getQueueStatus reads
	 * it under the queue lock.
	 */
	private MenuItem currentRequest;
	private String baseUrl;
	private String userName;
	private String password;
	/**
	 * Set by login, setCredentials and setBaseUrl, and read by buildPostData.
	 */
	private String authToken;
	private boolean secure;
	private int maxRetries;
	/**
	 * Set by parseEnvelope for error code 2 and consumed once per request by run's retry.
	 */
	private boolean needsLogin = false; // set when auth call required
	
	/**
	 * A single parser shared by every parse method; setInput points it at each new response before
	 * parsing.
	 */
	private PullParser parser; // xml parser
	private Vector results; // used when parsing tables

	// internal thread that executes web calls;
	// replaced by getInstance after a stop request
	private Thread workerThread;
	/**
	 * volatile lets the worker see a stop set from another thread without taking a lock at each
	 * check.
	 */
	private volatile boolean stopRequested = false;
	
	// APP STATE
	public boolean loggedIn = false;

}
