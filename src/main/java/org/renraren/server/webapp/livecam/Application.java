/*
 * Keeps a board manager per community (site domain) in bxDomainManager. Each manager holds that
 * community's users and boards, and each board holds its own users and graph objects. Every public
 * action has an overload without the community, which takes it from the calling connection's
 * "userDomain" attribute. Users are registered on connect and record the ids of the boards they
 * are in. leave walks that list to take the user off every board, then drops the user and, once no
 * user is left, the whole community. A board is destroyed when its last user leaves, and changes
 * are broadcast through the sendMessage methods of the managers and boards.
 */
package org.renraren.server.webapp.livecam;

import java.util.ArrayList;

import org.renraren.custom.services.BxBmsService;
import org.renraren.custom.services.BxClientService;
import org.renraren.custom.services.BxDomainService;
import org.renraren.custom.services.BxRequestService;
import org.renraren.custom.user.BxUser;
import org.renraren.server.adapter.ApplicationAdapter;
import org.renraren.server.api.IClient;
import org.renraren.server.api.IConnection;
import org.renraren.server.api.IScope;
import org.renraren.server.net.rtmp.RTMPConnection;

public class Application extends ApplicationAdapter
{
////////////////////////////////////// Variables /////////////////////////////////////////////////
    private static boolean bPrintLog = true;    
    /**
     * "" until fetched; a failed fetch also gives "", so the value is fetched again on the next
     * BMS connection. When it is "true", clients whose fourth connect parameter is "paid" are
     * refused.
     */
    private static String bFreeOnly = "";

    /**
     * Board managers keyed by community id.
     */
    private BxDomainManager bxDomainManager;
    
/////////////////////////////////// Global methods ///////////////////////////////////////////////    
    public Application()
    {
        if (bPrintLog) System.out.println("\n\n[RAY notification - Livecam.init] Live Camera application was started");
        
        bxDomainManager = new BxDomainManager();
    }
    
    public ArrayList getBoards()
    {
        return getBoards(BxClientService.getDomain());
    }
    
    /**
     * An unknown community gives an empty list, never null.
     */
    public ArrayList getBoards(String sCommunityId)
    {
        if (bxDomainManager.exists(sCommunityId))
        {
            BxBoardManager bxBoardManager = bxDomainManager.get(sCommunityId);
            ArrayList oArrayList = new ArrayList();
            BxBoardRepository bxBoardRepository = bxBoardManager.getObjectRepository();
            // A null or empty board repository gives an empty list without the log line.
            if (bxBoardRepository != null && bxBoardRepository.getSize() > 0)
            {
                for (String sKey : bxBoardRepository.getKeys())
                {
                    BxBoard bxBoard = bxBoardRepository.get(sKey);
                    // an author who has left has no description
                    BxBoardUser bxAuthor = (BxBoardUser)bxBoardManager.getUser(bxBoard.getAuthorId());
                    // Each entry is {author's description, board's full info}; the description is
                    // "" when the author is no longer a user of the community.
                    oArrayList.add(new Object[]{
                        bxAuthor != null ? bxAuthor.getDescription() : "", 
                        bxBoard.getFullInfo()});
                }
                if (bPrintLog) System.out.println("\n[RAY notification - Live Camera.getChannels] Info for all channels was sent.");
            }
            return oArrayList;
        }

        return new ArrayList();
    }
    
    public String createBoard(String sAuthorId, String sTitle, String sType, String sSecurity, String sMaxUsers, String sBgColor)
    {
        return createBoard(sAuthorId, sTitle, sType, sSecurity, sMaxUsers, sBgColor, BxClientService.getDomain());
    }
    
    public String createBoard(String sAuthorId, String sTitle, String sType, String sSecurity, String sMaxUsers, String sBgColor, String sCommunityId)
    {
        if (bxDomainManager.exists(sCommunityId))
        {
            BxBoardManager bxBoardManager = bxDomainManager.get(sCommunityId);
            
            // Returns "" when the community or the author is unknown.
            if (!bxBoardManager.isUser(sAuthorId)) return ""; else
            {
                BxBoardUser bxUser = (BxBoardUser)bxBoardManager.getUser(sAuthorId);
                // sMaxUsers and sBgColor must be decimal integers; otherwise Integer.parseInt
                // throws NumberFormatException before anything has changed.
                BxBoard bxBoard = new BxBoard(sAuthorId, sTitle, sType, Integer.parseInt(sMaxUsers), sSecurity, Integer.parseInt(sBgColor));
                // The author joins the board and records its id before the board is registered, so
                // leave can later take the author off it.
                bxBoard.addUser(bxUser);             

                String sBoardId = bxBoard.getId();
                bxUser.addValue(sBoardId);
                
                bxBoardManager.addObject(bxBoard);
                
                // The others in the community get the author's description and the board's info;
                // the author gets the id as the return value.
                bxBoardManager.sendMessage(BxMessageService.ACTION_BOARD_CREATE, 
                    new Object[]{bxUser.getDescription(), bxBoard.getFullInfo()}, 
                    sAuthorId, false);

                if (bPrintLog) System.out.println("\n[RAY notification - Live Camera.createChannel] Author(" + sAuthorId + "), channel("+sBoardId+") users in the channel("+bxBoard.getUserRepository().getSize()+")");
                
                return sBoardId;
            }
        }
        return "";
    }
    
    public void destroyBoard(String sId)
    {
        destroyBoard(sId, BxClientService.getDomain());
    }
    
    public void destroyBoard(String sId, String sCommunityId)
    {
        if (bxDomainManager.exists(sCommunityId))
        {
            BxBoardManager bxBoardManager = bxDomainManager.get(sCommunityId);
            
            BxBoard bxBoard = bxBoardManager.getObject(sId);
            // Unknown board ids are ignored.
            if (bxBoard != null)
            {
                // Everyone except the author is told first; then the board's users and objects are
                // emptied and the board is removed from the manager.
                bxBoardManager.sendMessage(BxMessageService.ACTION_BOARD_DELETE, new Object[]{sId}, bxBoard.getAuthorId(), false);
                bxBoard.getUserRepository().removeAll();
                bxBoard.getObjectRepository().removeAll();
                bxBoardManager.removeObject(sId);

                if (bPrintLog) System.out.println("\n[RAY notification - Live Camera.destroyChannel] Channel("+sId+") destroyed.");
            }
        }
    }
    
    public Object[] joinBoard(String sId, String sUserId)
    {
        return joinBoard(sId, sUserId, BxClientService.getDomain());
    }
    
    public Object[] joinBoard(String sId, String sUserId, String sCommunityId)
    {
        if (bxDomainManager.exists(sCommunityId))
        {
            BxBoardManager bxBoardManager = bxDomainManager.get(sCommunityId);
            
            BxUser bxUser   = bxBoardManager.getUser(sUserId);
            BxBoard bxBoard = bxBoardManager.getObject(sId);

            // null means the user or the board is unknown, or the user is already on the board; an
            // unknown community gives an empty array instead.
            if (bxUser == null || bxBoard == null || bxBoard.isUser(sUserId)) return null; else
            {
                // The board id is recorded on the user so that leave can walk it.
                bxUser.addValue(sId);
                bxBoard.addUser(bxUser);

                // The others in the community are told which board the user entered.
                bxBoardManager.sendMessage(BxMessageService.ACTION_BOARD_ENTER, new Object[]{sId}, sUserId, false);
                if (bPrintLog) System.out.println("\n[RAY notification - Live Camera.joinChannel] User("+sUserId+") joined channel("+sId+"), users in the channel("+bxBoard.getUserRepository().getSize()+")");

                // The joining user gets the board's background colour and its objects.
                return new Object[]{bxBoard.getBgColor(), bxBoard.getObjectRepository().toArray()};
           }
        }
        return new Object[]{};
    }
    
    public void leaveBoard(String sId, String sUserId)
    {
        leaveBoard(sId, sUserId, BxClientService.getDomain());
    }
    
    public void leaveBoard(String sId, String sUserId, String sCommunityId)
    {
        if (bxDomainManager.exists(sCommunityId))
        {
            BxBoardManager bxBoardManager = bxDomainManager.get(sCommunityId);
            
            BxBoard bxBoard = bxBoardManager.getObject(sId);
            // Nothing happens unless the user is on the board.
            if (bxBoard != null && bxBoard.isUser(sUserId))
            {
                // removeHidden returns a comma-separated id string. When it is not empty, it goes
                // to the board's other users as ACTION_OBJECTS_REMOVE before the leaving user is
                // taken off the board.
                String sObjectIds = bxBoard.getObjectRepository().removeHidden(sUserId);
                if (!sObjectIds.equals("")) bxBoard.sendMessage(BxMessageService.ACTION_OBJECTS_REMOVE, new Object[]{sId, sObjectIds}, sUserId, false);
                bxBoard.removeUser(sUserId);
                // The board id is removed from the user's own list, which is why leave walks a
                // copy of that list.
                bxBoardManager.getUser(sUserId).removeValue(sId);

                if (bPrintLog) System.out.println("\n[RAY notification - Live Camera.leaveChannel] User("+sUserId+") left the channel("+sId+"), users in the channel("+bxBoard.getUserRepository().getSize()+")");
                
                // Every user of the community, the leaving user included, gets the exit notice.
                bxBoardManager.sendMessage(BxMessageService.ACTION_BOARD_EXIT, new Object[]{sId});
                // The last user to leave destroys the board, which notifies everyone except its
                // author.
                if (bxBoard.getUserRepository().getSize() == 0) destroyBoard(sId, sCommunityId);
            }
        }        
    }
    
    public void addObject(String sBoardId, String sAuthorId, String sObjectId, Object oDescription)
    {
        addObject(sBoardId, sAuthorId, sObjectId, oDescription, BxClientService.getDomain());
    }
    
    public void addObject(String sBoardId, String sAuthorId, String sObjectId, Object oDescription, String sCommunityId)
    {
        if (bxDomainManager.exists(sCommunityId))
        {
            BxBoardManager bxBoardManager = bxDomainManager.get(sCommunityId);
            BxBoard bxBoard = bxBoardManager.getObject(sBoardId);
            if (bxBoard != null)
            {
                // The object is stored on the board; the board's others receive the board id and
                // the description, not sObjectId.
                bxBoard.addObject(new BxGraphObject(sObjectId, sAuthorId, oDescription));
                bxBoard.sendMessage(BxMessageService.ACTION_OBJECT_ADD, new Object[]{sBoardId, oDescription}, sAuthorId, false);
                
                if (bPrintLog) System.out.println("\n[RAY notification - Live Camera.addMessage] User("+sAuthorId+") added message("+sObjectId+") to the channel("+sBoardId+").");
            }
        }
    }
    
    public void removeObjects(String sBoardId, String sUserId, String sObjectIds)
    {
        removeObjects(sBoardId, sUserId, sObjectIds, BxClientService.getDomain());
    }
    
    public void removeObjects(String sBoardId, String sUserId, String sObjectIds, String sCommunityId)
    {
        if (bxDomainManager.exists(sCommunityId))
        {
            BxBoardManager bxBoardManager = bxDomainManager.get(sCommunityId);
            BxBoard bxBoard = bxBoardManager.getObject(sBoardId);
            if (bxBoard != null)
            {
                // sObjectIds is a comma-separated list, so "3,7" removes objects "3" and "7"; the
                // same string is passed on to the others unchanged.
                for (String sObjectId : sObjectIds.split(",")) bxBoard.removeObject(sObjectId);
                bxBoard.sendMessage(BxMessageService.ACTION_OBJECTS_REMOVE, new Object[]{sBoardId, sObjectIds}, sUserId, false);
                
                if (bPrintLog) System.out.println("\n[RAY notification - Live Camera.removeMessages] User("+sUserId+") removed messages("+sObjectIds+") from the channel("+sBoardId+").");
            }
        }
    }
    
    ////////////////////////////// IApplication implementations ////////////////////////////////////
    public void onApplicationStart(String sRequestedDomain) {}

    /**
     * This application has nothing to load; the start always succeeds.
     */
    public boolean appStart(IScope app) 
    {
        onApplicationStart(null);
        return true;
    }

    @Override
    public boolean connect(IConnection conn, IScope scope, Object[] params) 
    {
        // params must hold the community, the user id and the description; a fourth string, when
        // present, is the client type.
        String sCommunityId = (String)params[0];
        String sId = (String)params[1];
        Object oDescription = params[2];
        
        if (BxBmsService.isBMS(sCommunityId))
        {
            if (bFreeOnly.equals("")) bFreeOnly = BxRequestService.getGlobalValue("bFreeOnly");
            if (bFreeOnly.equals("true"))
            {
                // Without a fourth parameter the client counts as "admin" and is let through.
                String sType = (params.length==4) ? (String)params[3] : "admin";
                if (sType.equals("paid")) return false;
            }
        }
        
        // This check comes after the BMS rule, so an unlisted community is refused either way.
        if (!BxDomainService.checkDomain(sCommunityId)) return false;
        
        // A new user object bound to this connection is created on every connect, even for an id
        // that is already known.
        BxBoardUser bxUser = new BxBoardUser(sId, sCommunityId, (RTMPConnection)conn);
        bxUser.setDescription(oDescription);
        
        // The community's first user creates its manager.
        if (!bxDomainManager.exists(sCommunityId))
        {
            BxBoardManager bxBoardManager = new BxBoardManager();
            bxBoardManager.addUser(bxUser);
            bxDomainManager.put(sCommunityId, bxBoardManager);
        } else {
            BxBoardManager bxBoardManager = bxDomainManager.get(sCommunityId);
            bxBoardManager.addUser(bxUser);
        }
        
        if (bPrintLog) System.out.println("\n[RAY notification - Live Camera.connect] User("+sId+") connected from: "+sCommunityId);
        
        // The adapter's answer becomes the result, after the user has been registered.
        return super.connect(conn, scope, params);
    }

    @Override
    public boolean join(IClient oClient, IScope oScope) 
    {
        if (!super.join(oClient, oScope)) return false;
        // The BMS is told only after the adapter accepts the join.
        BxBmsService.updateConnections(BxClientService.getDomain());
       
        return true;
    }

    @Override
    public void appDisconnect(IConnection oConnection) 
    {
        // The BMS hears of the disconnection before the adapter handles it.
        BxBmsService.updateBandwidth(BxClientService.getDomain());
        super.appDisconnect(oConnection);
    }

    @Override
    public void leave(IClient client, IScope scope) 
    {
        String sUserId = (String)client.getAttribute("userId");
        // The user id comes from this client, but the community is read through the calling
        // connection.
        String sCommunityId = BxClientService.getDomain();
         
        if (bxDomainManager.exists(sCommunityId))
        {
            BxBoardManager bxBoardManager = bxDomainManager.get(sCommunityId);
                 
            BxUser bxUser;
            // Only users whose connection is closed are cleaned up; the adapter's leave runs in
            // every case.
            if((bxUser = bxBoardManager.getUser(sUserId)) != null && !bxUser.isConnected())
            {
                // A copy is walked because leaveBoard removes each board id from this same list,
                // which would break iteration over the original.
                ArrayList aWorkspaceIds = (ArrayList)bxUser.getData().clone();
                for (Object oWorkspaceId : aWorkspaceIds) leaveBoard((String)oWorkspaceId, sUserId, sCommunityId);
                
                bxBoardManager.removeUser(sUserId);
                // The community is dropped when its last user goes, so its next connection starts
                // a fresh manager.
                if (bxBoardManager.getUserRepository().getSize() <= 0) bxDomainManager.remove(sCommunityId);
                
                if (bPrintLog) System.out.println("\n\n[RAY notification - Live Camera.leave] User("+sUserId+") disconnected from: "+sCommunityId);
            }
        }        
        super.leave(client, scope);
    }
}
