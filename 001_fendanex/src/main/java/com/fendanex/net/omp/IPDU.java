package com.fendanex.net.omp;

import com.fendanex.net.omp.codec.tag.IHeader;

import java.nio.ByteBuffer;

/**
 *  OMP에서 통신 메시지 단위인 UDP를 표현한다.
 * <p>UDP는 헤더부와 변수부로 구성되어있다. 헤더부는{@link IHeader}에 정의되어 있으며, 변수부는 다수의 변수 바인드(VarBind)로 구성되어 있다.
 *    중간에 삭제될 수 있기 때문에 Object타입이지만 변수 바인드를{@link IVarBind}를 구현한다.
 * <p>UDP는 구조 자체가 복잡한 구조로 대량 데이터를 처리할 항목에 있어서 (예:입출력)구조적인 문제를 가지고 있다.
 *    그래서 byte로 2차 변환을 수행할 인코딩/디코딩을 제공한다.
 * <pre>
 *  사용방법
 *  IUDP pdu = new OMPUDP();
 * 
 *  //헤더 설정
 *  pdu.setHeader(IHeader.REQUEST_ID, 1);
 *  pdu.setHeader(IHeader.RESPONSE_ID, 1);
 *  pdu.setHeader(IHeader.ERROR_CODE, 1);
 *  pdu.setHeader(IHeader.SOURCE_IP, 1);
 *  pdu.setHeader(IHeader.SOURCE_PORT, 1);
 *  pdu.setHeader(IHeader.TARGET_IP, 1);
 *  pdu.setHeader(IHeader.TARGET_PORT, 1);
 * 
 *  //변수 바인드 추가
 *  pdu.addVarBind("데이터 명(key)","데이터 타입","데이터 값");
 * <pre>
 *  <BR> @see {@link IHeader}, {@link IVarBind}, {@link EncodeException}, {@link DecodeException}, {@link Field}
 *         , {@link com.fendanex.net.omp.OMPUDP}
 */
public interface IPDU extends IHeader{
	/**
	 * 지정된 헤더타입에 해당하는 값을 가져온다.
	 * @param headerTypeID  헤더타입을{@code [1은 요청ID, 2는 응답 ID]}  	
	 * <p>headerTypeID의 종류
	 * 	1. {@link IHeader#ERROR_CODE} : Error Code 반환값이 있다면 에러가 발생한 것이다.<br>
	 * 	2. {@link IHeader#REQUEST_ID} : Request ID UDP에 대한 요청 ID이다.<br>
	 * 	3. {@link IHeader#RESPONSE_ID} : Response ID UDP에 대한 응답 ID이다.
	 * <br> @see {@link IHeader}, {@link IHeader#ERROR_CODE}, {@link IHeader#REQUEST_ID}, {@link IHeader#RESPONSE_ID}<br>
	 * 
	 * @return int 지정된 헤더타입에 해당하는 값이 리턴된다.
	 * @throws IllegalArgumentException 지정된 타입이 아닐경우에 발생
	 */		 	
	public int getHeader(int headerTypeID)throws IllegalArgumentException;

	/**
	 * 지정된 헤더타입에 매개변수로 넘어온 값을 설정한다.
	 * @param headerTypeID 헤더타입을{@code [0은 OMPUDP ID, 1은 요청ID, 2는 응답 ID]}
	 * <p>headerTypeID의 종류
	 * 	<br> @see {@link IHeader}, {@link IHeader#ERROR_CODE}, {@link IHeader#REQUEST_ID}, {@link IHeader#RESPONSE_ID}<br>	
	 *  1. {@link IHeader#ERROR_CODE} : Error Code 반환값이 있다면 에러가 발생한 것이다.<br> 
	 * 	2. {@link IHeader#REQUEST_ID} : Request ID UDP에 대한 요청 ID이다.<br>
	 * 	3. {@link IHeader#RESPONSE_ID} : Response ID UDP에 대한 응답 ID이다.
	 * 
	 * @param val 지정된 헤더타입에 해당하는 값이 넘어온다.
	 * @throws IllegalArgumentException 지정된 타입이 아닐경우에 발생
	 */		
	public void setHeader(int headerTypeID, int val)throws IllegalArgumentException;

	/**
	 * Sets the header from a raw buffer instead of one field at a time, and declares the same
	 * IllegalArgumentException as the int form. In this interface var-bind positions start at 1,
	 * as updateVarBind's targetIndex1_N and the index rules on getVarBind show.
	 */
	public void setHeader(ByteBuffer headerVal)throws IllegalArgumentException;	
	
	
	/**
	 *  변수바인드의 개수를 가져온다.
	 * @return int 변수바인드의 개수를 반환
	 */	
	public int getVarBindSize();
	
	/**
	 *  변수 바인드을 존재하는 마지막 위치에 추가한다.
	 * @param varBindObj 객체형태로 된 변수 바인드
	 * 	<br> @see {@link IVarBind}
	 */			
	public void addVarBind(Object varBindObj);
	
	
	/**
	 *  OID(데이타명), 타입, 값을 이용하여 존재하는 마지막 위치에 UDP변수 바인드를 생성후 추가한다. 
	 *  내부적으로 {@link IVarBind}를 구현한 {@code [IVarBind구현객체]}를 생성하는 함수를 호출한다.
	 * @param varBindOID 변수바인드의 데이타 명을 나타낸다. 
	 * @param varBindType 변수바인드에 대한 Type은{@link AsnType}에 정의되어있다.
	 * @param varBindVal 변수바인드의 값을 나타낸다. 
	 * <br> @see {@link IVarBind}
	 */	
	public void addVarBind(String varBindOID, int varBindType, Object varBindVal);
	

	
	/**
	 *  OID(데이타명), 타입, 값을 이용하여 존재하는 Index번호 위치의 루디피변수를 갱신한다. 
	 *  내부적으로 {@link IVarBind}를 구현한 {@code [IVarBind구현객체]}를 생성하는 함수를 호출하고, 그 구현체로 traget index 위치에 대체시킨다.
	 * @param targetIndex1_N 타겟인덱스(1부터시작)
	 * @param varBindOID 변수바인드의 데이타 명을 나타낸다. 
	 * @param varBindType 변수바인드에 대한 Type은{@link AsnType}에 정의되어있다.
	 * @param varBindVal 변수바인드의 값을 나타낸다. 
	 * <br> @see {@link IVarBind}
	 */		
	public void updateVarBind(int targetIndex1_N, String varBindOID, int varBindType, Object varBindVal);
	
	/**
	 *  Index번호 위치의 변수 바인드(ASN.1)을 가져온다.
	 * @param indexNumOfVar 변수바인드위치를 나타낸다.
	 * 	<br> @see {@link IVarBind}
	 * @return Object 이 객체는 UDP변수 바인드이다.  ASN.1을 바꾸고 싶으면 {@link IUDPCodecFacotry}를 참조한다.
	 * @throws NullPointerException 이 index에 해당하는 UDP변수 바인드가 없을 경우에 발생
	 * @throws IndexOutOfBoundsException index를 0이하의 값을 지정한경우 발생
	 */			
	public Object getVarBind(int indexNumOfVar) throws NullPointerException,IndexOutOfBoundsException;
	
	/**
	 *  Index번호 위치의 변수 바인드(ASN.1)을  삭제한다.
	 * @param indexNumOfVar 변수바인드위치를 나타낸다.
	 * 	<br> @see {@link IVarBind}
	 * @return Object 이 객체는 UDP변수 바인드이다. {@link UDP}를 참조
	 * @throws NullPointerException 이 index에 해당하는 UDP변수 바인드가 없을 경우에 발생
	 * @throws IndexOutOfBoundsException index를 0이하의 값을 지정한경우 발생
	 */		
	public Object delVarBind(int indexNumOfVar) throws NullPointerException,IndexOutOfBoundsException;	
	
	/**
	 *  Index번호 위치의 변수 바인드의 OID(Object ID)를 가져온다.
	 * @param indexNumOfVar 변수바인드위치를 나타낸다.
	 * @return Object 이 객체는 UDP변수 바인드이다. {@link UDP}를 참조
	 * 	<br> @see {@link IVarBind}
	 * @throws NullPointerException 이 index에 해당하는 UDP변수 바인드가 없을 경우에 발생
	 * @throws IndexOutOfBoundsException index를 0이하의 값을 지정한경우 발생
	 */			
	public String getOID(int indexNumOfVar) throws NullPointerException,IndexOutOfBoundsException;
	
	
	/**
	 *  Index번호 위치의 변수 바인드의 VALUE(값)을 가져온다.
	 * @param indexNumOfVar 변수바인드위치를 나타낸다.
	 * 	<br> @see {@link IVarBind}
	 * @return 값을 반환하며 {@link IFields}의 {@link IFields#typeTranferValue(int typeOfData, Object value)}의 결과로 넘어온다.
	 * <br> @see {@link IFields#typeTranferValue(int typeOfData, Object value)}
	 * @throws NullPointerException 이 index에 해당하는 UDP변수 바인드가 없을 경우에 발생
	 * @throws IndexOutOfBoundsException index를 0이하의 값을 지정한경우 발생
	 */		
	public Object getValue(int indexNumOfVar) throws NullPointerException,IndexOutOfBoundsException;	
	

	/**
	 *  현재 인코딩 작업이 완료되었는지 확인한다.
	 * @return boolean true 이 UDP가 인코딩이 되었는지 리턴하다.
	 */	
	public boolean isEncode();

	
	/**
	 *  현재 디코딩 작업이 완료되었는지 확인한다.
	 * @return boolean true 이 UDP가 디코딩이 되었는지 리턴하다.
	 */	
	public boolean isDecode();
	
	
	/**
	 *  인코딩 작업을 수행한다. 인코딩은 UDP를 byte[]로 바꾸는 작업을 한다.
	 * @throws EncodeException encode작업에서 문제가 발생
	 */		
	public void encode() throws EncodeException;
	
	
	/**
	 *  디코딩(byte[]to.to.)작업을 수행한다.
	 * @throws DecodeException UDP정책을 위반할 경우에 발생
	 */		
	public void decode() throws DecodeException;	
	
	/**
	 *  UDP의 ByteBuffer를 가져온다.
	 * @return ByteBuffer
	 */		
	public ByteBuffer getByteBuffer();	
	
	/**
	 *  인코딩 및 디코딩을 거친 버퍼 객체로 설정한다.
	 * @param byteBuffer
	 */		
	public void setByteBuffer(ByteBuffer byteBuffer);
	
}
