/*
 * Integer codes that tag each DataAccessEvent with the kind of change. The tools pass one to fire
 * or apply after a commit, and listeners branch on it. Because the hundreds give the group, a new
 * code must stay inside its group's hundred, and no two codes may share a value.
 */
package com.caltavel.dataaccess;

/**
 * The DataAccessEvent type codes. The hundreds give the group (DataAccessEvent.getGroup): 100 add,
 * 200 remove, 300 change, 400 restore, 600 insert, 900 user actions that change nothing stored.
 * The source, value and data of each are noted where the tools fire them.
 */
public interface DataAccessConstants
{
    public static final int ADD_CHILD = 101;
    public static final int ADD_RELATIONSHIP = 102;
    public static final int ADD_DOCUMENT = 103;
    /** Sent to the added user only; ADD_ACL_USER tells the other members. */
    public static final int ADD_USER = 104;
    public static final int ADD_TASK = 105;
    public static final int ADD_REMARK = 106;
    public static final int ADD_ALERT = 107;
    public static final int ADD_ALARM = 108;
    public static final int ADD_TO_TRASH = 109;
    public static final int ADD_TO_LOCATION = 110;
    public static final int ADD_ACL_USER = 111;
    public static final int ADD_BUDDY = 114;
    public static final int ADD_PRINCIPAL = 116;
    public static final int ADD_ACL_USERS = 117;

    /**
     * RemoveTool.child fires this with the Child that placed the concept as its value, not the
     * placed concept itself.
     */
    public static final int REMOVE_CHILD = 201;
    public static final int REMOVE_RELATIONSHIP = 202;
    public static final int REMOVE_DOCUMENT = 203;
    /** Sent to the removed user only; REMOVE_ACL_USER tells the other members. */
    public static final int REMOVE_USER = 204;
    public static final int REMOVE_TASK = 205;
    public static final int REMOVE_REMARK = 206;
    /**
     * REMOVE_ALERT and REMOVE_ALARM are fired through fireLocal, so their events say they are not
     * to become messages, whatever convertToMsg was last set to.
     */
    public static final int REMOVE_ALERT = 207;
    public static final int REMOVE_ALARM = 208;
    public static final int REMOVE_FROM_TRASH = 209;
    /**
     * Unlike the other removals, the source here is the concept that was taken out and the value
     * is the location it left.
     */
    public static final int REMOVE_FROM_LOCATION = 210;
    /**
     * RemoveTool.user fires REMOVE_USER first and then this code for the same commit, both with
     * the removed user as value.
     */
    public static final int REMOVE_ACL_USER = 211;
    public static final int REMOVE_BUDDY = 214;
    public static final int REMOVE_PRINCIPAL = 216;
    public static final int REMOVE_ACL_USERS = 217;

    /**
     * The group is the hundreds of the code: CHANGE_START_DATE is 329, which holds 3 hundreds, so
     * its group is 300.
     */
    public static final int CHANGE_TITLE = 301;
    public static final int CHANGE_DESCRIPTION = 302;
    public static final int CHANGE_TYPE = 303;
    public static final int CHANGE_SIZE = 304;
    public static final int CHANGE_DUE_DATE = 305;
    public static final int CHANGE_COMPLETION_DATE = 306;
    public static final int CHANGE_MODIFIED_DATE = 307;
    public static final int CHANGE_PRIORITY = 308;
    public static final int CHANGE_LAST_VIEWED_DATE = 309;
    public static final int CHANGE_LAYOUT = 310;
    public static final int CHANGE_VISUAL_PROPERTY = 311;
    public static final int CHANGE_NAME = 312;
    public static final int CHANGE_PERMISSIONS = 316;
    public static final int CHANGE_OWNER = 317;
    public static final int CHANGE_CHILD_LAYOUT = 318;
    public static final int CHANGE_RECURRENCE = 319;
    public static final int CHANGE_ROLE = 320;
    public static final int CHANGE_ACL = 321;
    public static final int CHANGE_DOCUMENT = 322;
    public static final int CHANGE_PUBLIC_ID = 324;
    public static final int CHANGE_PROPERTIES = 326;
    public static final int CHANGE_START_DATE = 329;
    public static final int CHANGE_DOCUMENT_PATH = 330;
    public static final int CHANGE_USER_TYPE = 334;
    public static final int CHANGE_USER_ID = 335;
    public static final int CHANGE_BUDDY = 336;

    public static final int RESTORE_CONCEPT = 401;

    /**
     * InsertTool.concept picks among these by the concept's type: 1002 gives 604, 1005 gives 606,
     * and a type with no case of its own falls back to 601.
     */
    public static final int INSERT_CONCEPT = 601;
    public static final int INSERT_PROJECT = 602;
    public static final int INSERT_USER = 603;
    public static final int INSERT_DOCUMENT = 604;
    public static final int INSERT_RELATIONSHIP = 605;
    public static final int INSERT_TASK = 606;
    public static final int INSERT_REMARK = 607;

    public static final int SELECT_NODE = 901;
    public static final int OPEN_FILE = 902;
    public static final int SHARE_DOCUMENT = 952;
    public static final int SHARE_TASK = 953;
    public static final int SHARE_REMARK = 954;
    public static final int UNSHARE_DOCUMENT = 955;
    public static final int UNSHARE_TASK = 956;
    public static final int UNSHARE_REMARK = 957;
    public static final int SHARE_CONCEPT = 958;
    public static final int UNSHARE_CONCEPT = 959;
    public static final int TEMPLATE_RECEIVED = 960;
}
