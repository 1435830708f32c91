/*
 * Links attachment records in SDeskAttachment to records of other modules through per-module link
 * tables, for both reading and writing. addModuleJoins takes a caller's query and, chosen by
 * module name, joins SDeskAttachment to that module's link table and filters it to one record ID.
 * The SystemLog case instead returns a new query rooted at ErrorLog. addModuleRow adds the
 * matching link row to a caller-supplied DataObject and returns it for the caller to persist; for
 * purchase requests it also adds history rows. A module name that matches no branch leaves the
 * query or DataObject as it was, and a single lazily created static instance is handed out by
 * getInstance.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AttachmentUtilInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetAttachmentUtil implements AttachmentUtilInterface {
    /**
     * Holds the instance that getInstance returns; it stays null until the first call.
     */
    public static AssetAttachmentUtil util = null;
    public static Logger logger = Logger.getLogger(AssetAttachmentUtil.class.getName());
    
    public  AssetAttachmentUtil() throws Exception
    {
    	logger.log(Level.INFO," AssetAttachmentUtil ");
    }
    
    /**
     * Get the instance of this class.
     *
     * @return AssetAttachmentUtil
     * @throws Exception
     */
    public static AssetAttachmentUtil getInstance() throws Exception
    {
    	// The instance is built on the first call and the same object is returned on every later
    	// call.
    	if( util == null)
    	{
    		util = new AssetAttachmentUtil();
    	}
    	
		return util;
	}
    
    /**
     * Method used to add joins for getting the attachment ID's of a particular module, 
     * to get the Related module's record.
     * @param sql
     * @param moduleName
     * @param modID
     */
    public SelectQuery addModuleJoins(SelectQuery sql, String moduleName, Long modID)
    {
    	// Module names are matched exactly and case-sensitively, so "software" must be lower case
    	// while the others are capitalised. moduleName must not be null, since equals is called on
    	// it.
    	if(moduleName.equals("Contract"))
    	{
    		Join join = new Join("SDeskAttachment", "ContractAttachment", new String[] {"ATTACHMENTID"}, new String[] {"ATTACHMENTID"}, Join.INNER_JOIN);
    		// Limits the joined rows to links whose CONTRACTID equals modID, so only that
    		// contract's attachments come back.
    		sql.setCriteria(new Criteria(Column.getColumn("ContractAttachment", "CONTRACTID"), modID, QueryConstants.EQUAL));
    		sql.addJoin(join);
    	}
    	else if(moduleName.equals("software"))
		{
			Join join = new Join("SDeskAttachment", "SoftwareAttachment", new String[] {"ATTACHMENTID"}, new String[] {"ATTACHMENTID"}, Join.INNER_JOIN);
			sql.setCriteria(new Criteria(Column.getColumn("SoftwareAttachment", "SOFTWAREID"), modID, QueryConstants.EQUAL));
			sql.addJoin(join);
		}
    	else if(moduleName.equals("PurchaseRequest")) {
    		Join join = new Join("SDeskAttachment", "PRAttachment", new String[] {"ATTACHMENTID"}, new String[] {"ATTACHMENTID"}, Join.INNER_JOIN);
			sql.setCriteria(new Criteria(Column.getColumn("PRAttachment", "REQUESTID"), modID, QueryConstants.EQUAL));
			sql.addJoin(join);
		}
    	else if(moduleName.equals("Notifications") || moduleName.equals("PONotifications")) {
    		// Notifications and PONotifications share one link table. The inner join keeps only
    		// attachments that have a notification link, and the left join to Notification lets
    		// the filter be placed on Notification.NOTIFICATIONID.
    		Join join = new Join("SDeskAttachment", "Notify_Attachments", new String[] {"ATTACHMENTID"}, new String[] {"ATTACHMENTID"}, Join.INNER_JOIN);
    		sql.addJoin(join);
    		Join join1 = new Join("Notify_Attachments", "Notification", new String[] {"NOTIFICATIONID"}, new String[] {"NOTIFICATIONID"}, Join.LEFT_JOIN);
    		sql.addJoin(join1);
    		sql.setCriteria(new Criteria(Column.getColumn("Notification", "NOTIFICATIONID"), modID, QueryConstants.EQUAL));
    	}
    	else if(moduleName.equals("Resource")) {
    		Join join = new Join("SDeskAttachment", "ResourceAttachment", new String[] {"ATTACHMENTID"}, new String[] {"ATTACHMENTID"}, Join.INNER_JOIN);
    		sql.addJoin(join);
    		sql.setCriteria(new Criteria(Column.getColumn("ResourceAttachment", "RESOURCEID"), modID, QueryConstants.EQUAL));
    	}
    	else if(moduleName.equals("CMDB")) {    
    		Join join = new Join("SDeskAttachment", "DocumentAttachments", new String[] {"ATTACHMENTID"}, new String[] {"ATTACHMENTID"}, Join.INNER_JOIN);
    		sql.setCriteria(new Criteria(Column.getColumn("DocumentAttachments", "CIID"), modID, QueryConstants.EQUAL));
    		sql.addJoin(join);     
		}
    	else if(moduleName.equals("User")) {    
    		Join join = new Join("SDeskAttachment", "UserAttachments", new String[] {"ATTACHMENTID"}, new String[] {"ATTACHMENTID"}, Join.INNER_JOIN);
    		sql.setCriteria(new Criteria(Column.getColumn("UserAttachments", "USERID"), modID, QueryConstants.EQUAL));
    		sql.addJoin(join);     
		}
    	else if(moduleName.equals("PurchaseOrder")) {    
    		Join join = new Join("SDeskAttachment", "PurchaseOrderAttachment", new String[] {"ATTACHMENTID"}, new String[] {"ATTACHMENTID"}, Join.INNER_JOIN);
    		sql.setCriteria(new Criteria(Column.getColumn("PurchaseOrderAttachment", "POID"), modID, QueryConstants.EQUAL));
    		sql.addJoin(join);     
		}
    	else if(moduleName.equals("SystemLog")) {
    	      // modID is passed as the log record's parameter.
    	      logger.log(Level.FINE,"Getting for systemLog viewer",modID);
                  // Here the passed sql is not used: a fresh query runs from ErrorLog through
                  // ErrorLogAttachments to SDeskAttachment, so columns or joins the caller had put
                  // on sql are not carried over.
                  SelectQuery modified_sql = new SelectQueryImpl(Table.getTable("ErrorLog"));
                  Join join = new Join("ErrorLog", "ErrorLogAttachments", new String[]{"ERRORLOGID"}, new String[]{"ERRORLOGID"}, Join.INNER_JOIN);
                  modified_sql.addJoin(join);
                  join = new Join("ErrorLogAttachments", "SDeskAttachment", new String[] {"ATTACHMENTID"}, new String[] {"ATTACHMENTID"}, Join.INNER_JOIN);
                  modified_sql.addJoin(join);
                  modified_sql.setCriteria(new Criteria(Column.getColumn("ErrorLog", "ERRORLOGID"), modID, QueryConstants.EQUAL));
                  return  modified_sql;
        }
    	// For any other module name the query comes back exactly as given, with no join or filter
    	// added.
    	return sql;
    }
    
    /**
     * Method used to add the Attachment ID to the Related Module table with the Records ID.
     * @param attDO
     * @param moduleName
     * @param modId
     * @param attachmentRow
     * @throws Exception
     */
    public DataObject addModuleRow(DataObject attDO, String moduleName, Long modId, Row attachmentRow,Long userID,Long time,String desc) throws Exception
    {
    	// Delegates with isDescAsAtachment set to false, so for the notification modules a
    	// Notify_Attachments link row is always added.
    	return addModuleRow(attDO, moduleName, modId, attachmentRow, userID, time, desc, false);
    }
    
    /**
     * Method used to add the Attachment ID to the Related Module table with the Records ID.
     * @param attDO
     * @param moduleName
     * @param modId
     * @param attachmentRow
     * @throws Exception
     */
    public DataObject addModuleRow(DataObject attDO, String moduleName, Long modId, Row attachmentRow,Long userID,Long time,String desc,boolean isDescAsAtachment) throws Exception
    {
    	// Each branch builds a link row that pairs modId with the attachment's ATTACHMENTID and
    	// adds it to attDO. Nothing is written to the database here; the caller is expected to
    	// persist the returned attDO.
    	if(moduleName.equals("Contract"))
    	{
    		Row attRow = new Row("ContractAttachment");
    		attRow.set("CONTRACTID", modId);
    		// attachmentRow must already hold the attachment's ATTACHMENTID, since the link row copies
    		// it from there.
    		attRow.set("ATTACHMENTID", attachmentRow.get("ATTACHMENTID"));
    		attDO.addRow(attRow);
    	}
    	else if(moduleName.equals("software"))
		{
    		Row attRow = new Row("SoftwareAttachment");
    		attRow.set("SOFTWAREID", modId);
    		attRow.set("ATTACHMENTID", attachmentRow.get("ATTACHMENTID"));
    		attDO.addRow(attRow);
		}
    	else if(moduleName.equals("PurchaseRequest")) {
    		Row attRow = new Row("PRAttachment");
    		attRow.set("REQUESTID", modId);
    		attRow.set("ATTACHMENTID", attachmentRow.get("ATTACHMENTID"));
    		attDO.addRow(attRow);
    		
    	// Purchase requests also get an audit entry: a PRHistory row for the same request that
    	// records userID as the operation owner, time as the operation time, and a fixed comment.
    	Row attHistoryRow = new Row("PRHistory");
    	attHistoryRow.set("REQUESTID", modId);
		attHistoryRow.set("OPERATIONOWNERID", userID);
    	attHistoryRow.set("OPERATIONTIME", time);
		attHistoryRow.set("COMMENTS","PR Attachment Added");
    	attDO.addRow(attHistoryRow);
    	
    	Row attHistoryDiffRow = new Row("PRHistoryDiff");
    	// The diff row takes HISTORYID from the history row created just above, so that row must
    	// be built first. It records the new attachment's name as CURRENT_VALUE under column
    	// ATTACHMENTNAME with operation "C".
    	attHistoryDiffRow.set("HISTORYID", attHistoryRow.get("HISTORYID"));
		attHistoryDiffRow.set("COLUMNNAME", "ATTACHMENTNAME");
		attHistoryDiffRow.set("CURRENT_VALUE", attachmentRow.get("ATTACHMENTNAME"));
		attHistoryDiffRow.set("OPERATION", "C");
    	attDO.addRow(attHistoryDiffRow);			
    	}
    	else if((moduleName.equals("Notifications") || moduleName.equals("PONotifications")) && !isDescAsAtachment)
    	{
    		Row attRow = new Row("Notify_Attachments");
    		attRow.set("NOTIFICATIONID", modId);
    		attRow.set("ATTACHMENTID", attachmentRow.get("ATTACHMENTID"));
    		attDO.addRow(attRow);
    	}
    	else if(moduleName.equals("Resource")) {
    		Row attRow = new Row("ResourceAttachment");
    		attRow.set("RESOURCEID", modId);
    		attRow.set("ATTACHMENTID", attachmentRow.get("ATTACHMENTID"));
    		attDO.addRow(attRow);
    	}
    	else if(moduleName.equals("CMDB")) {
    		Row attRow = new Row("DocumentAttachments");
    		attRow.set("CIID", modId);
    		attRow.set("ATTACHMENTID", attachmentRow.get("ATTACHMENTID"));
    		attDO.addRow(attRow); 
		}
		else if(moduleName.equals("User")) {
    		Row attRow = new Row("UserAttachments");
    		attRow.set("USERID", modId);
    		attRow.set("ATTACHMENTID", attachmentRow.get("ATTACHMENTID"));
    		attDO.addRow(attRow); 
		}
		else if(moduleName.equals("PurchaseOrder")) {
    		Row attRow = new Row("PurchaseOrderAttachment");
    		attRow.set("POID", modId);
    		attRow.set("ATTACHMENTID", attachmentRow.get("ATTACHMENTID"));
    		attDO.addRow(attRow); 
		}
    	// If no branch matched, attDO is returned with nothing added to it.
    	return attDO;
    }
}
