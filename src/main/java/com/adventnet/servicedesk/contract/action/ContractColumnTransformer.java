/*
 * Customises list-view rendering for contract tables. renderHeader looks up each header's display
 * name in a resource bundle and adds the default currency to the Cost header. renderCell lets the
 * parent render first and then rewrites entries in the rendered-attribute map for particular
 * columns. Contract-name and customer-contract-ID cells get a link to the contract view, cost is
 * formatted, and text columns have their VALUE or TRIMMED_VALUE and their ACTUAL_VALUE
 * HTML-encoded. Columns are identified by property name, or by the configured column alias when
 * the property name is null.
 */
package com.adventnet.servicedesk.contract.action;

import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ContractColumnTransformer extends SDDefaultTransformer
{
	private static Logger logger = Logger.getLogger(ContractColumnTransformer.class.getName());
	
	public void renderHeader(TransformerContext transCtx) 
	{
	    // The parent renders first so that its attributes exist before this method overrides the
	    // display name.
	    super.renderHeader(transCtx);
	    try
	    {
	    	HashMap renAttr = transCtx.getRenderedAttributes();
			String propName = transCtx.getPropertyName();
		
			// Computed columns have no property name, so they are identified by the COLUMNALIAS
			// stored in their configuration.
			if(propName == null) // Column Alias
			{
				DataObject colDO = transCtx.getColumnConfiguration();
				propName = (String) colDO.getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
			}
			HttpServletRequest req = transCtx.getViewContext().getRequest();
			String dispName = transCtx.getDisplayName();
			// The display name is used as a resource key, and it stays unchanged when the lookup
			// fails. Headers of "&nbsp;" are expected to have no key, so they are not logged.
			try
			{
				((DefaultTransformerContext)transCtx).setDisplayName(new SDResourceBundle(req).getString(dispName));
			}
			catch(Exception ex)
			{
				if (!"&nbsp;".equals(dispName))
				{
					logger.log(Level.FINE,"Error !!!. Table header value not found for key - {0}",dispName);
				}
			}
			// Append the default currency to the cost column header
			if("Cost".equals(propName))
			{
				// For example, a Cost header whose currency is USD becomes "Cost(USD)". The
				// currency is HTML-encoded before it is appended.
				String defcurr = ServiceDeskUtil.getInstance().getDefaultCurrency();
				
				((DefaultTransformerContext)transCtx).setDisplayName(transCtx.getDisplayName()+ "(" + XSSEncoder.getInstance().encodeHTML(defcurr) + ")");
			}
			// VALUE is written after both possible renames, so the header shows the final name.
			renAttr.put("VALUE",transCtx.getDisplayName());
	    }
	    catch(Exception ex)
	    {
	    	// On any failure the header keeps whatever the parent had rendered.
	    	logger.log(Level.INFO," Exception occurs while rendering headers of listview : {0}",ex.getMessage());
	    }
	}

	 
	
    public void renderCell(TransformerContext tableContext) throws Exception
    {
        String propName = tableContext.getPropertyName();
        logger.log(Level.FINE,"Rendering cell : {0}",propName);
        if(propName == null) // Column Alias
		{
			propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}
		// The parent must render before the overrides below, because they read the VALUE,
		// ACTUAL_VALUE and TRIMMED_VALUE it fills in.
		super.renderCell(tableContext);
		
		if(propName.equals("CustContractId"))
		{
			// VALUE is replaced with the raw associated value here; the CustContractId branch
			// further down encodes it again.
			tableContext.getRenderedAttributes().put("VALUE",tableContext.getAssociatedPropertyValue("CustContractId"));
		}
		
		if(propName.equals("MaintenanceVendor")){
			// ACTUAL_VALUE is read before any change and is HTML-encoded at the end of this branch
			// whether or not the cell was trimmed.
			String MaintenanceVendorActualValue = (String) tableContext.getRenderedAttributes().get("ACTUAL_VALUE");
			if(tableContext.getRenderedAttributes().containsKey("TRIMMED_VALUE")) {
				String maintenanceVendorTrimValue =  (String) tableContext.getRenderedAttributes().get("TRIMMED_VALUE");
				// &lt; and &gt; are turned back into < and > before encoding, so text that already
				// held them is not escaped twice. Only TRIMMED_VALUE is rewritten when present;
				// otherwise VALUE is.
				tableContext.getRenderedAttributes().put("TRIMMED_VALUE", XSSEncoder.getInstance().encodeHTML(maintenanceVendorTrimValue.replaceAll("&lt;","<").replaceAll("&gt;",">")));
			}
			else{
				String maintenanceVendor =(String) tableContext.getRenderedAttributes().get("VALUE");
				if(maintenanceVendor != null){
					tableContext.getRenderedAttributes().put("VALUE", XSSEncoder.getInstance().encodeHTML(maintenanceVendor.replaceAll("&lt;","<").replaceAll("&gt;",">")));
				}
			}
			tableContext.getRenderedAttributes().put("ACTUAL_VALUE", XSSEncoder.getInstance().encodeHTML(MaintenanceVendorActualValue));
		}
		
		if(propName.equals("ContractName") || propName.equals("CustContractId"))
		{
			Long ContractId = (Long)(tableContext.getAssociatedPropertyValue("ContractId"));
			String fromAccTab = "";
			// Under an MSP license, fromAccTab is read from the request parameter, or from view
			// state when that parameter is absent, and is then saved back to state so later
			// requests for the same view keep it.
			boolean _isMspLicenseAdmin = ServiceDeskUtil.isMSPLicense();
			if(_isMspLicenseAdmin){
				fromAccTab = tableContext.getViewContext().getRequest().getParameter("fromAccTab");
				if(fromAccTab == null)
				{
					fromAccTab = (String)tableContext.getViewContext().getStateParameter("fromAccTab");
				}
				if(fromAccTab!= null)
				{
					tableContext.getViewContext().setStateParameter("fromAccTab",fromAccTab);
				}
			}
		
			// When the view was opened from the accounts tab, the cell calls
			// displayContractView(id) on the page instead of navigating; otherwise, for example,
			// id 42 links to ContractDef.do?contractMode=viewContract&contractID=42.
			if(ServiceDeskUtil.isMSPLicense() && "true".equals(fromAccTab))
			{
				tableContext.getRenderedAttributes().put("LINK", "javascript:void(0)");
				tableContext.getRenderedAttributes().put("LINK_ATTR", "onClick='"+"javascript:displayContractView("+ContractId+")"+"'");
			}
			else
			{
			tableContext.getRenderedAttributes().put("LINK", "ContractDef.do?contractMode=viewContract&contractID="+ContractId );	
			}
			// When the parent rendered an ACTUAL_VALUE, LINK is removed, including the
			// displayContractView form, and ACTION_LINK always points to the contract view URL.
			if(tableContext.getRenderedAttributes().containsKey("ACTUAL_VALUE")){
				if(tableContext.getRenderedAttributes().containsKey("LINK")){
					tableContext.getRenderedAttributes().remove("LINK");	
				}
				tableContext.getRenderedAttributes().put("ACTION_LINK", "ContractDef.do?contractMode=viewContract&contractID="+ContractId);
			}
				
			if(propName.equals("ContractName")){
				String ContractNameActualValue = (String) tableContext.getRenderedAttributes().get("ACTUAL_VALUE");
				if(tableContext.getRenderedAttributes().containsKey("TRIMMED_VALUE")) {
					String contractNameTrimValue = (String) tableContext.getRenderedAttributes().get("TRIMMED_VALUE");
					tableContext.getRenderedAttributes().put("TRIMMED_VALUE",XSSEncoder.getInstance().encodeHTML(contractNameTrimValue.replaceAll("&lt;","<").replaceAll("&gt;",">")));
				}
				else{
					// Without a trimmed value, VALUE is rebuilt from the associated ContractName
					// property rather than from the rendered VALUE.
					String contractName = (String) tableContext.getAssociatedPropertyValue("ContractName");
					tableContext.getRenderedAttributes().put("VALUE",XSSEncoder.getInstance().encodeHTML(contractName.replaceAll("&lt;","<").replaceAll("&gt;",">")));
				}
				tableContext.getRenderedAttributes().put("ACTUAL_VALUE",XSSEncoder.getInstance().encodeHTML(ContractNameActualValue) );
			}
			else if(propName.equals("CustContractId")){
				String ContractIdActualValue = (String) tableContext.getRenderedAttributes().get("ACTUAL_VALUE");
				String custContractId =  (String) tableContext.getAssociatedPropertyValue("CustContractId");
				// VALUE is encoded only when a customer contract ID exists.
				if(custContractId != null){
					tableContext.getRenderedAttributes().put("VALUE",XSSEncoder.getInstance().encodeHTML(custContractId.replaceAll("&lt;","<").replaceAll("&gt;",">")) );
				}
				tableContext.getRenderedAttributes().put("ACTUAL_VALUE",XSSEncoder.getInstance().encodeHTML(ContractIdActualValue));
			}
		}
		if(propName.equals("Cost")){
			// A null cost renders as an empty cell; otherwise getDouble2DecStr formats the value.
			Double cost = (Double)tableContext.getAssociatedPropertyValue("Cost");
			String costStr = "";
			if(cost != null) {
				costStr = ServiceDeskUtil.getInstance().getDouble2DecStr(cost);
			}
			tableContext.getRenderedAttributes().put("VALUE", costStr);
		}
		if(propName.equals("ContractType"))
		{
			String ContractTypeActualValue = (String)tableContext.getRenderedAttributes().get("ACTUAL_VALUE");
			if(tableContext.getRenderedAttributes().containsKey("TRIMMED_VALUE"))
			{
				String contractTypeTrimValue = (String)tableContext.getRenderedAttributes().get("TRIMMED_VALUE");
				tableContext.getRenderedAttributes().put("TRIMMED_VALUE",XSSEncoder.getInstance().encodeHTML(contractTypeTrimValue.replaceAll("&lt;","<").replaceAll("&gt;",">")));
			}
			else
			{
				String contractType = (String)tableContext.getAssociatedPropertyValue("ContractType");
				tableContext.getRenderedAttributes().put("VALUE",XSSEncoder.getInstance().encodeHTML(contractType.replaceAll("&lt;","<").replaceAll("&gt;",">")));
			}
			tableContext.getRenderedAttributes().put("ACTUAL_VALUE",XSSEncoder.getInstance().encodeHTML(ContractTypeActualValue) );
		}
		// Applies to every column whose property starts with UDF_CHAR. When VALUE is null the
		// whole step is skipped, so ACTUAL_VALUE stays as the parent rendered it.
		if(propName.startsWith("UDF_CHAR"))
		{
			String udf = (String) tableContext.getRenderedAttributes().get("VALUE");
			if(udf != null){
				String udfField = (String) tableContext.getRenderedAttributes().get("ACTUAL_VALUE");
				
				if(tableContext.getRenderedAttributes().containsKey("TRIMMED_VALUE"))
				{
					String udfValue = (String)tableContext.getRenderedAttributes().get("TRIMMED_VALUE");
					tableContext.getRenderedAttributes().put("TRIMMED_VALUE",XSSEncoder.getInstance().encodeHTML(udfValue.replaceAll("&lt;","<").replaceAll("&gt;",">")));
				}
				else
				{
					tableContext.getRenderedAttributes().put("VALUE", XSSEncoder.getInstance().encodeHTML(udf.replaceAll("&lt;","<").replaceAll("&gt;",">")));
				}
				tableContext.getRenderedAttributes().put("ACTUAL_VALUE", XSSEncoder.getInstance().encodeHTML(udfField));		
			}
		}
    }
}
