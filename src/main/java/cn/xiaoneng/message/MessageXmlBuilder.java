/*
 * Builds the XML strings sent for each outgoing message kind by string concatenation, through one
 * shared, lazily created instance. The type attribute picks the kind: 1 text, 2 image, 4 file, 6
 * voice and 8 video. Type 5 is used for control messages, whose msgtype child picks the subtype: 2
 * parent page, 3 evaluation, 4 consult, 5 product and 7 param. Every argument is inserted as
 * given, so any escaping the receiver expects has to be done by the caller before the call.
 */
package cn.xiaoneng.message;

import cn.xiaoneng.c.util.DensityUtil;

public class MessageXmlBuilder {
	
	/**
	 * @return the instance
	 */
	public static MessageXmlBuilder getInstance() {
		// The instance is created on the first call, and later calls return that same object.
		if(null == instance)
			instance = new MessageXmlBuilder();
		return instance;
	}

	/**
	 * 创建文本消息
	 * @param msgid 消息id
	 * @param content 纯文本的消息体
	 * @return
     */
	public String buildTextXml(String msgid , String content, int fontSize, String color, boolean italic, boolean bold, boolean underline) {

		// The booleans print as "true" or "false", which TextMessage.parseReceived compares
		// case-insensitively. The content becomes the element body; for example fontSize 14 with
		// bold true gives fontsize="14" and bold="true".
		String xmlstr = "<msg type=\"1\""
				+ " msgid=\"" + msgid + "\""
				+ " fontsize=\"" + fontSize + "\"" +
				" color=\"" + color + "\"" +
				" italic=\"" + italic + "\"" +
				" bold=\"" + bold + "\"" +
				" underline=\"" + underline + "\">"
				+ content + "</msg>";
		return xmlstr;
	}
	
	/**
	 * 文件消息
	 * @param msgid 消息id
	 * @param url 文件服务器路径
	 * @param oldfile 旧文件名
	 * @param size 文件大小
	 * @param extension 文件扩展名
	 * @return
	 */
	public String buildFileXml(String msgid, String url, String oldfile, String size, String extension){

		// The oldfile value is written twice, as an attribute and as the element body.
		String xmlstr = "<msg type=\"4\""
				+ " msgid=\"" + msgid + "\""
				+ " url=\"" + url + "\""
				+ " oldfile=\"" + oldfile + "\""
				+ " size=\"" + size + "\""
				+ " extension=\"" + extension + "\""
				+ ">"
				+ oldfile + "</msg>";
		return xmlstr;
	}

	/**
	 * 图片消息
	 * @param msgid
	 * @param url
	 * @param sourceurl
	 * @param emotion
	 * @param oldfile
	 * @param size
	 * @param extension
     */
	public String buildImageXml(String msgid, String url, String sourceurl, int emotion, String oldfile, String size, String extension){

		// All image data travels in the attributes, and the element body is always the same fixed
		// text.
		String xmlstr = "<msg type=\"2\""
				+ " msgid=\"" + msgid + "\""
				+ " url=\"" + url + "\""
				+ " emotion=\"" + emotion + "\""
				+ " oldfile=\"" + oldfile + "\""
				+ " size=\"" + size + "\""
				+ " extension=\"" + extension + "\""
				+ " sourceurl=\"" + sourceurl + "\">"
				+ "图片消息"
				+ "</msg>";
		return xmlstr;
	}


	/**
	 * 语音消息
	 * @param msgid 消息id
	 * @param url 服务器语音路径
	 * @param sourceurl 语音源文件服务器路径
	 * @param size 语音大小
	 * @param length 语音时长，单位秒
     * @return
     */
	public String buildVoiceXml(String msgid,String url,String sourceurl,String size,int length){

   		// Writes url, sourceurl, size and length, which VoiceMessage.parseReceived turns into
   		// voiceMp3Url, voiceUrl, fileSize and voiceLength. Attribute order does not matter to an
   		// XML reader, so msgid may come last.
   		String xmlstr = "<msg type=\"6\""
   				+ " url=\"" + url + "\""
   				+ " size=\"" + size + "\""
   				+ " length=\"" + length + "\""
   				+ " sourceurl=\"" + sourceurl + "\""
   				+ " msgid=\"" + msgid + "\">"
   				+ "语音消息"
   				+ "</msg>";
   		return xmlstr;
	}

	/**
	 * 视频消息，属性与 VideoMessage.parseReceived 读取的一致
	 * @param msgid 消息id
	 * @param url 视频服务器路径
	 * @param pictureurl 缩略图服务器路径
	 * @param extension 视频类型
	 * @param size 视频大小
	 * @param length 视频时长，单位秒
	 */
	public String buildVideoXml(String msgid, String url, String pictureurl, String extension, String size, int length){
		// The element body is empty; every video field is an attribute.
		String xmlstr = "<msg type=\"8\""
				+ " msgid=\"" + msgid + "\""
				+ " url=\"" + url + "\""
				+ " pictureurl=\"" + pictureurl + "\""
				+ " extension=\"" + extension + "\""
				+ " size=\"" + size + "\""
				+ " length=\"" + length + "\">"
				+ "</msg>";
		return xmlstr;
	}

	public String buildConsultXml(String msgid,String consultMsg){
		// consultMsg becomes the only entry of a JSON array inside content, and remarks is always
		// empty; for example "x" gives {"consulttypes":["x"],"remarks":""}.
		String xmlstr = "<msg type=\"5\""
				+" msgid=\""+msgid+"\">"
				+"<msgtype>"+"4"+"</msgtype>"
				+"<content>"+"{\"consulttypes\":[\""+consultMsg+"\"],"+"\"remarks\":\"\"}"+"</content>"
				+"</msg>";
		return xmlstr;
	}

	public String buildProductXml(String msgid,String productInfoUrl){
		// The product URL is carried as element text rather than as an attribute.
		String xmlstr="<msg type=\"5\" "+"msgid=\""+msgid+"\">"
				+"<msgtype>"+"5"+"</msgtype>"
				+"<productInfoURL>"+productInfoUrl+"</productInfoURL>"
				+"</msg>";
		return xmlstr;
	}

	public String buildParentPageXml(String msgid,String title,String url,int level,String scene){
		// The scene argument goes into an element spelled sences, and level is written as a
		// decimal number.
		String xmlstr="<msg type=\"5\" msgid=\""+msgid+"\">"
				+"<msgtype>"+"2"+"</msgtype>"
				+"<parentpagetitle>"+title+"</parentpagetitle>"
				+"<parentpageurl>"+url+"</parentpageurl>"
				+"<userlevel>"+level+"</userlevel>"
				+"<sences>"+scene+"</sences>"
				+"</msg>";
		return xmlstr;
	}

	public String buildParamXml(String msgid ,String lang){
		// The fixed suffix "|lang=zh-CN" is always appended after lang; for example "abc" gives
		// <param>abc|lang=zh-CN</param>.
		String xmlstr="<msg type=\"5\" msgid=\""+msgid+"\">"
				+"<msgtype>"+"7"+"</msgtype>"
				+"<param>"+lang+"|lang=zh-CN"+"</param>"
				+"</msg>";
		return xmlstr;
	}
	/**
	 * 构建评价XML
	 */
	public String buildEvaluateXml(String msgid, int evaluation, int problem, String proposal){
		// The evaluate element holds a JSON array of three objects. The evaluation and problem
		// codes are written as quoted strings, each with display text looked up by DensityUtil,
		// for example evaluation 5 gives "value":{"value":"5","text":...}. The proposal is
		// inserted raw.
		String xmlString = "<msg type=\"5\" msgid=\"" + msgid + "\">"
				+"<msgtype>"+"3"+"</msgtype>"
				+"<evaluate>"
				+"[{\"name\":\"evaluation\",\"title\":\"感谢您的支持，请对我的服务进行评价\",\"value\":{\"value\":\"" + evaluation + "\",\"text\":\"" + DensityUtil.getEvaluationText(evaluation) + "\"}},"
				+"{\"name\":\"problem\",\"title\":\"是否解决问题\",\"value\":{\"value\":\"" + problem + "\",\"text\":\"" + DensityUtil.getSolutionStatusText(problem) + "\"}},"
				+"{\"name\":\"proposal\",\"title\":\"建议\",\"value\":\"" + proposal + "\"}]"
				+"</evaluate>"
				+"</msg>";
		return xmlString;
	}
	
	
	/**
	 * Holds the shared builder; it stays null until getInstance first runs.
	 */
	public static MessageXmlBuilder instance=null;
	
}
