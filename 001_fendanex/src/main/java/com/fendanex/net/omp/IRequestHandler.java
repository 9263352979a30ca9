package com.fendanex.net.omp;

/**
 * Because this extends IResponseHandler, an implementer must also supply receiveResponse,
 * getRequestID and both isAvailable methods, not only receiveRequest.
 */
public interface IRequestHandler extends IResponseHandler {
	/**
	 * 연결상태가 Established상태일때 즉, 현재 Session상태가 유효하면 실제 데이터를 처리하는 곳이다. 모든 통신의 데이터를 수신하는 함수이다.
	 * {@link ISession#send(IPDU)}요청에 이함수가 호출된다. 즉, 모든 통신데이터를 받는 함수이다. 
	 * @see <pre>
	 * static class SND 
	 * 	implements ISessionReceiveHandler,IRequestHandler {
     *
	 *  Map reqList = Collections.synchronizedMap(new HashMap());
	 *  
	 *  public boolean isAvailable(){return true;}
	 *  public int getRequestID(){return 7;}
	 *	public void receiveRequest(IPDU request){
	 *		try {
	 *			if(request == null) return;
	 *			ISession session = null;
	 *			request.decode();
	 *			int requestID = request.getHeader(IHeader.REQUEST_ID);
	 *			int _requestID = requestID*10;
	 *			int errCode = request.getHeader(IHeader.ERROR_CODE);
	 *			IPDU response = new OMPUDP();
	 *			response.setHeader(IHeader.REQUEST_ID, _requestID);
	 *			Object obj = OMPAdaptor.getClazzReader()
	 *						.newInstance(OMPTest.CONF_NAME, request);
	 *			OMPBean	bean = (OMPBean)obj;
	 *			synchronized(this){
	 *				if(errCode==0){
	 *					reqList.put(""+_requestID, obj);
	 *					session = request.getSession();
	 *					response.setHeader(IHeader.RESPONSE_ID, 0); 
	 *				}else{
	 *					response.setHeader(IHeader.RESPONSE_ID, -1); 	
	 *				}
	 *			}
	 *			response.addVarBind(bean);
	 *			response.encode();
	 *			if(session!=null) session.send(response);
	 *		} catch (EncodeException e) {
	 * 		} catch (DecodeException e) {
	 * 		}
	 *	}
	 * }
	 * </pre>
	 * 
	 * {@link IRequestHandler}이것을 성공적으로 구현하고 OMPSession에 등록하면 {@link ISessionReceiveHandler#receiveSession(Session)}
	 * 로 들어왔을때  연결상태가 Established상태일때 즉, 현재 Session상태가 유효하면 실제 데이터를 처리하는 곳이다. 모든 통신의 데이터를 수신하는 함수이다.
	 * 데이터를 처리하여 대응되는 응답값을 response=new OMPUDP() 새로생성하여 send하면 된다. send하게되면 응답메시지가 전송된다.
	 * addVarBind(bean)으로 받은 응답값을 처리하여 response변서에 추가 처리하다.={@link IPDU#addVarBind(Object)}
	 * 이렇게 하면 communicating범위내에서는 통신을 하므로 연결상태가  Established상태(connected,communicationg,disConnecting) 유효상태를 가지게된다. 
	  
	 * 만약 위대로진행하다가 위예제 send가 switch(변수그룹나누기)=10일때 send후 바로 Session을 close()하면 {@code [Session]}(b)로 이동하여 연결상태가 variable_session_close상태가 되어 결국 종료상태로 간다.
	 * 그리고 {@literal["[L04P05S02-devuser-0001]"]}상태 에러를 발생시키면서 종료 된다.
	 * 
	 * @param request OMPTCP.decode()에서 decode작업이 수행되는 모든 UDP에 대한 구현체이다.
	 */	
	void receiveRequest(IPDU request);
		
}
