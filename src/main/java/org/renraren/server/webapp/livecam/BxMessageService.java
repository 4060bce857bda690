/*
 * Gathers string event names, split into board-level and object-level actions. Interface fields
 * are implicitly public static final, so these constants are shared and cannot be reassigned.
 */
package org.renraren.server.webapp.livecam;

///////////////// Names of notifications sent to client scripts ////////////////////////////

public interface BxMessageService 
{
    static final String ACTION_BOARD_ENTER = "onBoardEnter";
    static final String ACTION_BOARD_EXIT = "onBoardExit";
    static final String ACTION_BOARD_CREATE = "onBoardCreate";
    static final String ACTION_BOARD_DELETE = "onBoardDelete";
    static final String ACTION_BOARD_CHANGE_BACK = "onBoardChangeBack";
    static final String ACTION_BOARD_CLEAR = "onBoardClear";
    static final String ACTION_OBJECT_ADD = "onObjectAdd";
    static final String ACTION_OBJECT_UNDO = "onObjectUndo";
    static final String ACTION_OBJECT_REDO = "onObjectRedo";
    static final String ACTION_OBJECTS_REMOVE = "onObjectsRemove";
}
