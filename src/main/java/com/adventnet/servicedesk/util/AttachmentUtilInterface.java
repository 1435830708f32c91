package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Ties attachments to the records of a module: joins that find a record's attachments, and the link rows
 * that attach one.
 */
public interface AttachmentUtilInterface {
    SelectQuery addModuleJoins(SelectQuery sql, String moduleName, Long modID);

    DataObject addModuleRow(DataObject attDO, String moduleName, Long modId, Row attachmentRow, Long userID, Long time, String desc) throws Exception;

    DataObject addModuleRow(DataObject attDO, String moduleName, Long modId, Row attachmentRow, Long userID, Long time, String desc, boolean isDescAsAtachment) throws Exception;
}
