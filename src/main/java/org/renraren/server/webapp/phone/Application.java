/*
 * Pairs two users' phone sessions on a streaming server and relays messages between them. connect
 * stores each pair in bxConnections under a "sender-recipient" key, or joins an existing pair when
 * either key order is already stored, and tells each side about the other's description.
 * sendMessageToMember, updateUser and checkRecipient look a pair up by both ids and push
 * "onSendMessage" calls to one end. leave notifies the other end, detaches the leaving user and
 * drops the pair once both ends are gone. Join and disconnect also report to the BMS service for
 * the client's domain.
 */
package org.renraren.server.webapp.phone;

import org.renraren.custom.services.BxBmsService;
import org.renraren.custom.services.BxClientService;
import org.renraren.custom.services.BxDomainService;
import org.renraren.server.adapter.ApplicationAdapter;
import org.renraren.server.api.IClient;
import org.renraren.server.api.IConnection;
import org.renraren.server.api.IScope;
import org.renraren.server.net.rtmp.RTMPConnection;

public class Application extends ApplicationAdapter {
	/**
	 * Gates the console log lines in this class, except the isDefined line in leave, which always
	 * prints.
	 */
	private static boolean bPrintLog = true;
	private static String bFreeOnly = "";
	/**
	 * Pairs keyed by "sender-recipient" id strings, shared by every call into this application
	 * instance.
	 */
	private BxConnectionRepository bxConnections;

	public Application() {
		if(bPrintLog) System.out.println("\n\n[RAY notification] Application Phone was started");
		bxConnections = new BxConnectionRepository();
	}

	public boolean sendMessageToMember(String sDomain, String sSndId, String sRspId, String sMethod, Object oMsg) {
		BxConnection bxConnection;
		boolean bResult;
		// A missing pair makes the call return false with nothing sent.
		if((bxConnection = bxConnections.getConnection(sSndId, sRspId)) == null) return false;
		// The client gets one "onSendMessage" call whose arguments are the caller's method name
		// and payload, addressed to the recipient id.
		bResult = bxConnection.sendMessage("onSendMessage", new Object[]{sMethod, oMsg}, sRspId, true);
		if(bPrintLog) System.out.println("[RAY notification - Phone.sendMessage]  sender ID: " + sSndId + " recipient ID: " + sRspId + " result: " + bResult);
		return bResult;
	}

	public boolean updateUser(String sDomain, String sSndId, Object oSndDescription, String sRspId) {
		BxConnection bxConnection;
		boolean bResult;
		if((bxConnection = bxConnections.getConnection(sSndId, sRspId)) == null) return false;
		// The stored description changes first; if update refuses, the recipient is not told and
		// false is returned.
		if(!bxConnection.update(sSndId, oSndDescription)) return false;
		bResult = bxConnection.sendMessage("onSendMessage", new Object[]{BxApplicationConfig.ACTION_USER_CHANGE_STATUS, oSndDescription}, sRspId, true);
		if(bPrintLog) System.out.println("[RAY notification - Phone.updateUser]  user(" + sSndId + ") updated his info. Result: " + bResult);
		return bResult;
	}

	public boolean checkRecipient(String sDomain, String sSndId, String sRspId) {
		BxConnection bxConnection;
		// Starts true, so a connected co-talker yields true without any message being sent.
		boolean bResult = true;
		if((bxConnection = bxConnections.getConnection(sSndId, sRspId)) == null) return false;
		// When the recipient is not connected, the sender itself gets "onUserExit" with the
		// recipient id, and that send's result becomes the return value.
		if(!bxConnection.isConnected())
			bResult = bxConnection.sendMessage("onSendMessage", new Object[]{"onUserExit", sRspId}, sSndId, true);
		if(bPrintLog) System.out.println("[RAY notification - Phone.check recipient]  user(" + sSndId + ") checked his co-talker. Result: " + bxConnection.isConnected());
		return bResult;
	}

	public void onApplicationStart(String sRequestedDomain) {
	}

	public boolean appStart(IScope app) {
		onApplicationStart(null);
		return true;
	}

	@Override
	public boolean connect(IConnection oConnection, IScope oScope, Object[] aParams) {
		// Parameters arrive as domain, own id, own description, partner id; fewer than four
		// elements throws.
		String sDomain = (String)aParams[0];
		String sIdS = (String)aParams[1];
		Object oDescription = aParams[2];
		String sIdR = (String)aParams[3];
		if(bPrintLog) System.out.println("\n\n[RAY notification - Phone.connect] Try to connect from:" + sDomain);

		if(BxDomainService.checkDomain(sDomain) == false) {
			if(bPrintLog) System.out.println("[RAY notification - Phone.connect] Refused connection from " + sDomain);
			return false;
		}

		if(bPrintLog) System.out.println("[RAY notification - Phone.connect] sender(" + sIdS + ") tries to establish connection with recipient(" + sIdR + ") on " + sDomain);
		// Both key orders are checked so that A calling B and B calling A share one pair, and the
		// first caller creates it under its own key. Example: A connects naming B, so "A-B" is
		// stored; B then connects naming A, "B-A" is absent but "A-B" exists, so B is added as
		// recipient.
		if(!bxConnections.exists(sIdS + "-" + sIdR) && !bxConnections.exists(sIdR + "-" + sIdS))
			bxConnections.put(sIdS + "-" + sIdR,
					new BxConnection(sIdS, sDomain, (RTMPConnection)oConnection, oDescription, sIdR));
		else {
			if(bxConnections.exists(sIdS + "-" + sIdR)) {
				BxConnection bxConnection =  bxConnections.get(sIdS + "-" + sIdR);
				bxConnection.addSender(sIdS, sDomain, (RTMPConnection)oConnection, oDescription);
				// A returning sender first learns the recipient's current status, if a recipient
				// is present, and then the recipient is told about the sender.
				if(bxConnection.getRecipient() != null)
					bxConnection.sendMessage("onSendMessage", new Object[]{BxApplicationConfig.ACTION_USER_CHANGE_STATUS, bxConnection.getRecipient().getDescription()}, sIdS, true);
				bxConnection.sendMessage("onSendMessage", new Object[]{BxApplicationConfig.ACTION_USER_CHANGE_STATUS, oDescription}, sIdR, true);
			}
			else if(bxConnections.exists(sIdR + "-" + sIdS)) {
				BxConnection bxConnection =  bxConnections.get(sIdR + "-" + sIdS);
				// Here the caller is the partner named second in the stored key, so it is attached
				// as recipient while still being sIdS in the messages that follow.
				bxConnection.addRecipient(sIdS, sDomain, (RTMPConnection)oConnection, oDescription);
				if(bxConnection.getSender() != null)
					bxConnection.sendMessage("onSendMessage", new Object[]{BxApplicationConfig.ACTION_USER_CHANGE_STATUS, bxConnection.getSender().getDescription()}, sIdS, true);
				bxConnection.sendMessage("onSendMessage", new Object[]{BxApplicationConfig.ACTION_USER_CHANGE_STATUS, oDescription}, sIdR, true);
			}
		}
		// Only accepted connections reach the parent connect; a refused domain returns false
		// before it.
		return super.connect(oConnection, oScope, aParams);
	}

	@Override
	public boolean join(IClient oClient, IScope oScope) {
		if(!super.join(oClient, oScope)) return false;
		// Connection counts are reported only after the parent join accepts the client.
		BxBmsService.updateConnections(BxClientService.getDomain());
		return true;
	}

	@Override
	public void appDisconnect(IConnection oConnection) {
		BxBmsService.updateBandwidth(BxClientService.getDomain());
		super.appDisconnect(oConnection);
	}

	@Override
	public void leave(IClient oClient, IScope oScope) {
		String sUserId = (String)oClient.getAttribute("userId");
		String sUserDomain = (String)oClient.getAttribute("userDomain");
		// The pair key is read from a client attribute rather than rebuilt from the two ids.
		String sConnectionId = (String)oClient.getAttribute(BxApplicationConfig.PROP_NAME_CONNECTION_ID);
		BxConnection bxConnection;
		if((bxConnection = bxConnections.get(sConnectionId)) == null) return;
		if(bxConnection.isDefined()) {
			System.out.println("[RAY notification - Phone.leave] bxConnection.isDefined()"+bxConnection.isDefined());
			// The "onUserExit" notice carries the leaving user's id and is sent only while the
			// pair isDefined.
			bxConnection.sendMessage("onSendMessage", new Object[]{"onUserExit", sUserId}, sUserId, false);
		}
		bxConnection.delete(sUserId);
		// The pair stays stored while either end remains, so a later connect with either key order
		// can re-attach to it.
		if(bxConnection.getSender() == null && bxConnection.getRecipient() == null)
			bxConnections.remove(sConnectionId);
		if(bPrintLog) System.out.println("[RAY notification - Phone.leave] User(" + sUserId + ") leaves the phone on " + sUserDomain);
		super.leave(oClient, oScope);
	}
}
