/*
 * Test handler that answers ping messages on the IpcTest channel. onInvokeMsg parses each payload
 * with a DOM builder created once in the constructor. If the root is CLIENTPING, it takes the
 * number in the first SEQ element. It then replies with SERVERPING carrying that sequence, or 0
 * when parsing fails or the root is anything else. Connection events are logged at info level.
 */
package com.vmware.vdi.agent.standalone.ipc.test;

import com.vmware.vdi.agent.standalone.ipc.IpcMsgHandler;
import com.vmware.vdi.logger.Logger;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class IpcTest extends IpcMsgHandler {

	private static final String IPC_TEST_TAG = "IpcTest";

	private static Logger log = Logger.getLogger(IpcTest.class);

	protected DocumentBuilder docBuilder = null;
	/**
	 * Holds the document element of the most recent message and is overwritten on every call.
	 */
	protected Element root = null;
	DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
	
	public IpcTest() {
		super(IPC_TEST_TAG);
		try {
			// Reject DOCTYPE declarations so no external entities are resolved
			builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			docBuilder = builderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			log.error("Failed to init doc builder for exception: " + e);
		}
	}

	@Override
	public void onInvokeMsg(byte[] data, int len, long clientId) {
		if (log.isDebugEnabled()) {
		   log.debug("IpcTest get IPC message");
		}
		// Stays 0 unless a CLIENTPING carries a SEQ, so a reply is still sent for every message.
		int seq = 0;
		String xml;
		Document doc;
		xml = new String(data, 0, len,  StandardCharsets.UTF_8);
		try {
			doc = docBuilder.parse(new InputSource(new StringReader(xml)));
			root = doc.getDocumentElement();
			String cmd = root.getNodeName();
			// Trimmed and compared case-insensitively, so "clientping" also matches.
			if (cmd.trim().equalsIgnoreCase("CLIENTPING")) {
			   Node node = root.getElementsByTagName("SEQ").item(0);
			   // For <CLIENTPING><SEQ>5</SEQ></CLIENTPING>, seq becomes 5 and the reply is
			   // <SERVERPING><SEQ>5</SEQ></SERVERPING>.
			   seq = Integer.valueOf(node.getTextContent());
			}
		} catch (SAXException e) {
			log.error("Failed to parse xml message for exception: " + e);
		} catch (IOException e) {
			log.error("Failed to parse xml message for exception: " + e);
		}

		// Built and sent even after a parse error, echoing whatever seq holds at this point.
		StringBuilder resp = new StringBuilder("<?xml version=\"1.0\"?>");
		resp.append("<SERVERPING>");
		resp.append("<SEQ>" + seq + "</SEQ>");
		resp.append("</SERVERPING>");
		try {
			// invokeMsg, inherited from IpcMsgHandler, sends the reply back to the clientId the
			// ping came from.
			invokeMsg(resp.toString().getBytes(), resp.toString().getBytes("UTF-8").length, clientId);
		} catch (UnsupportedEncodingException e) {
			log.error("UnsupportedEncodingException");
		}
	}

	@Override
	public void onConnect(long clientId){
		log.info("Client " + clientId + " connected");
	}
	@Override
	public void onDisconnect(long clientId){
		log.info("Client " + clientId + " disconnect");
	}
	@Override
	public void onTimeout(long clientId){
		log.info("Client " + clientId + " ping timeout");
	}
}
