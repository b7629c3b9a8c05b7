/*
 * Defines string keys, named for a thread id, session id, session, WebSocket context and trace id,
 * for storing and looking up those values.
 */
package dravedor.erp.framework.core;

public final class ThreadConstants {

	//ERP线程Id
	public static String DRAVEDOR_SESSION_ID = "Dravedor_ERP_Thread_Id";
	//Session Id
	public static String USER_SESSION_ID = "Dravedor_ERP_Session_Id";
	//Session
	public static String USER_SESSION = "Dravedor_ERP_Session";
	//WebSocket上下文
	public static String WEB_SOCKET_CONTEXT = "Dravedor_Web_Socket_Context";
	
	public static final String TRACE_ID = "Dravedor_Trace_Id";
	
}
