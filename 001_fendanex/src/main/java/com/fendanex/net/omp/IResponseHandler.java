package com.fendanex.net.omp;

/**
 * IResponseHandler는 OMP에서 제공하는 IAvailable이다. 요청 핸들러만 요청 ID를 가져온다. 송신자(send)또는 수신자(receive) 둘다 이 핸들러를 
 * 구현하고 {@link ISession#send(IPDU, IResponseHandler)}를 요청하고 {@link ISessionReceiveHandler#receiveSession(Session)}
 * 을 보고 위에 {@link #receiveResponse(IPDU)}로 대답이 오면 이를 처리한다.
 * 일방적인 전송(fire&forget)요청은 이 모드를 지원하지도 않지만, 지원한다 해도 response를 받을 수 없다.
 * <pre>
 * public void snd() throws Exception{
 *	System.out.println("1. get session check");
 *	  //get Session
 *	Session session = 
 *			OMPAdaptor.getInstance().getSession("test-agent",0,0);
 *	  
 *	System.out.println("2. make pdu");
 *	  //make pdu
 *	IPDU pdu = new OMPUDP();
 *	pdu.setHeader(IHeader.REQUEST_ID, 2222222);
 *	pdu.setHeader(IHeader.RESPONSE_ID, 0);
 *	pdu.addVarBind(new OMPBean());
 *	pdu.encode();
 *	  
 *	  
 *	System.out.println("3. send check");
 *	  //send check
 *	session.send(pdu, new SND(pdu.getHeader(IHeader.REQUEST_ID)));	 
 *}
 *	
 *	//OVERRIDE
 *	class SND implements IRequestHandler,ISessionReceiveHandler {
 *	  int reqID;
 *	  SND(int reqID){this.reqID = reqID;}
 *	
 *	  //ISessionReceiveHandler
 *	  public boolean isAvailable(){return true;}
 *	  public void receiveSession(Session session) {
 *	  	System.out.println("## Receive Session ##");
 *	  }
 *	
 *	  //IRequestHandler
 *	  public int getRequestID(){return this.reqID;}
 *	  public void receiveRequest(IPDU request) {
 *	  	System.out.println("@@ Receive Request @@");
 *	  }
 *}
 * </pre> 
 * <p>received로 프로세스가 넘어오면 이 핸들러는 자동 Unregist 된다. 즉, 성공적인 리턴으로 핸들러가 처리되면 더이상 이 이벤트는 처리되지 않는다. 
 * 재 요청이 필요하면 다시 Regist하면 된다.</p>
 * @see {@link IRequestHandler}
 */
public interface IResponseHandler extends IAvailable {
	/**
	 * 요청 상태가 면져들어오고, Established상태일때 즉, 현재 Session상태가 유효하면 실제 데이터를 처리하는 곳이다. 응답이 오면 응답 데이터를 수신하는 함수이다.
	 * {@link ISession#send(IPDU, IResponseHandler)}요청에 이함수가 호출된다. 즉, request데이터에 대한 응답이 오면 이 함수에서 데이터를 처리하다.<p>
	 * {@link IRequestHandler}를 구현하면 API사용자의 요청에 의해 {@link ISession#send(IPDU)}가 호출될때 그 세션과 request OMPUDP가 들어온다. 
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
	 * {@link IRequestHandler}이것을 성공적으로 구현하고 OMPSession에 등록하면 {@link ISessionReceiveHandler#receiveSession(Session)}
	 * 로 들어왔을때  연결상태가 Established상태일때 즉, 현재 Session상태가 유효하면 실제 데이터를 처리하는 곳이다. 모든 통신의 데이터를 수신하는 함수이다.
	 * 데이터를 처리하여 대응되는 응답값을 response=new OMPUDP() 새로생성하여 send하면 된다. send하게되면 응답메시지가 전송된다.
	 * addVarBind(bean)으로 받은 응답값을 처리하여 response변서에 추가 처리하다.={@link IPDU#addVarBind(Object)}
	 * 이렇게 하면 communicating범위내에서는 통신을 하므로 연결상태가  Established상태(connected,communicationg,disConnecting) 유효상태를 가지게된다. 
	 * @see {@link IRequestHandler}
	 *@param response request를 가 만들어준다. {@link ISession#send(IPDU, IResponseHandler)}{@link IRequestHandler#getRequestID()} 같은 번호를 보이고 돌아온다.
	 */
	void receiveResponse(IPDU response);
	
	/**
	 * ISession#send(IPDU, IResponseHandler)로 요청이 들어올때 이 요청에대한 응답이 왔다고 인식하기 위해서 request UPDID를 비교하여 핸들러에서 처리한다.
	 * 이 UPDID는 {@link IHeader#REQUEST_ID}을 말한다.
	 * @return request ID for send.
	 */	
	public int getRequestID();
}
