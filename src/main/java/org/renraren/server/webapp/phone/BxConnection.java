/*
 * Pairs two BxImUser parties under one id of the form "senderId-recipientId", which is fixed at
 * construction. Each party set by the constructor, addSender or addRecipient gets that id as an
 * attribute on its RTMP client, so a handler can find the pair from the connection. The recipient
 * starts as null. isDefined needs both parties to be present, and isConnected also needs both to
 * be connected. sendMessage sends a remote invoke to one party by id, and delete sets a party to
 * null while the id stays.
 */
package org.renraren.server.webapp.phone;

import org.renraren.custom.user.BxUser;
import org.renraren.server.net.rtmp.RTMPConnection;

public class BxConnection {
	private BxImUser bxSender;
	private BxImUser bxRecipient;
	// "sender-recipient", kept while either of them is away
	private String sConnectionId;

	public BxConnection(String sIdS, String sDomainS, RTMPConnection oConnectionS, Object oDescriptionS, String sIdR) {
		bxSender = new BxImUser(sIdS, sDomainS, oConnectionS, oDescriptionS);
		// For ids "a" and "b" the id is "a-b". It is not rebuilt when a party is replaced.
		sConnectionId = sIdS + "-" + sIdR;
		bxSender.getConnection().getClient().setAttribute(BxApplicationConfig.PROP_NAME_CONNECTION_ID, sConnectionId);
		bxRecipient = null;
	}

	public BxImUser getSender() {
		return bxSender;
	}

	public void setSender(BxImUser bxUser) {
		bxSender = bxUser;
	}

	public BxImUser getRecipient() {
		return bxRecipient;
	}

	public void setRecipient(BxImUser bxUser) {
		bxRecipient = bxUser;
	}

	public void addSender(String sId,  String sDomain, RTMPConnection oConnection, Object oDescription) {
		bxSender = new BxImUser(sId, sDomain, oConnection, oDescription);
		bxSender.getConnection().getClient().setAttribute(BxApplicationConfig.PROP_NAME_CONNECTION_ID, sConnectionId);
	}

	public void addRecipient(String sId, String sDomain, RTMPConnection oConnection, Object oDescription) {
		bxRecipient = new BxImUser(sId, sDomain, oConnection, oDescription);
		bxRecipient.getConnection().getClient().setAttribute(BxApplicationConfig.PROP_NAME_CONNECTION_ID, sConnectionId);
	}

	public boolean isDefined() {
		return bxSender != null && bxRecipient != null;
	}

	public boolean isConnected() {
		return (bxSender != null && bxSender.isConnected()) && (bxRecipient != null && bxRecipient.isConnected());
	}

	public void delete(String sId) {
		deleteUser(sId);
	}

	public boolean update(String sId, Object oDescription) {
		BxImUser bxUser;
		if((bxUser = getUser(sId)) == null) return false;
		bxUser.setDescription(oDescription);
		return true;
	}

	// bToHim: deliver to the user sId itself, otherwise to the other party
	public boolean sendMessage(String sActionType, Object[] oParams, String sId, boolean bToHim) {
		// If the chosen id matches no party, or that party is not connected, the method returns
		// false without invoking.
		BxUser bxUser = getUser(((bToHim) ? sId : getSecondId(sId)));
		if(bxUser == null || !bxUser.isConnected()) return false;
		bxUser.getConnection().invoke(sActionType, oParams);
		return true;
	}

	private String getSecondId(String sId) {
		// Both parties must be non-null here. The result is the sender unless sId is the sender,
		// so an id that matches neither party yields the sender.
		String sSndId = bxSender.getId(), sRspId = bxRecipient.getId();
		return (!sSndId.equals(sId)) ? sSndId : sRspId;
	}

	private BxImUser getUser(String sId) {
		if(bxSender != null && bxSender.getId().equals(sId)) return bxSender;
		if(bxRecipient != null && bxRecipient.getId().equals(sId)) return bxRecipient;
		return null;
	}

	private void deleteUser(String sId) {
		// The sender is checked first, and at most one slot is cleared per call.
		if(bxSender != null && bxSender.getId().equals(sId))
			bxSender = null;
		else if(bxRecipient != null && bxRecipient.getId().equals(sId))
			bxRecipient = null;
	}
}
