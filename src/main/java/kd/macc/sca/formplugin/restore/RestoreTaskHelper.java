/*
 * Static helpers that create and update sca_taskrecord rows for a task configuration run, and that
 * open the floating sca_difftaskrunning form which drives the run. A run starts through one of the
 * startDiffRunTask overloads. Each saves a new record, either with copied step entries or linked
 * to a new calculation report, before opening the form with the ids it needs. continueDiffRunTask
 * reopens the form for an existing record found by report id. The update methods find the latest
 * record for a task config and executor via getLastTaskRecordId, reload it with the fields they
 * read or set, change it in memory and save it.
 */
package kd.macc.sca.formplugin.restore;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.RestoreCalcReportHelper;
import kd.macc.sca.algox.utils.RestoreCheckHelper;
import kd.macc.sca.algox.utils.TimeUtils;

public class RestoreTaskHelper {
	
	/**
	 * Adds mProgess to the stored progress and caps the sum at 100: 90 plus 15 gives 105 and is
	 * stored as 100, while 40 plus 15 is stored as 55. Elapsed time is recomputed on each call as
	 * the seconds from starttime to now.
	 */
	public static void upateTaskRecord(Long taskId,int mProgess, String status, Long executor){

		Long lastRecordId = getLastTaskRecordId(taskId, executor);
		QFilter filter = new QFilter("id", "=", lastRecordId);

		DynamicObject[] records = BusinessDataServiceHelper.load("sca_taskrecord",
				"id,progress,time,starttime,status",
				new QFilter[] { filter }, "starttime desc");
		// When the load finds no record, nothing is updated or saved.
		if (!CadEmptyUtils.isEmpty(records)) {

			DynamicObject record = records[0];
			long totalProgress = record.getLong("progress") + mProgess;
			if(totalProgress >= 100){
				record.set("progress", 100);
			}else{
				record.set("progress", totalProgress);
			}
			record.set("time", TimeUtils.getSecond(record.getDate("starttime"), new Date()));
			record.set("status", status);
			SaveServiceHelper.update(record);
		}
	}
	
	/**
	 * Updates only the step entries whose detailconfig equals taskDetailId; the header status and
	 * progress are left as they are.
	 */
	public static void upateTaskRecordEntry(Long taskId, Long taskDetailId, String status, Long executor){

		Long lastRecordId = getLastTaskRecordId(taskId, executor);
		QFilter filter = new QFilter("id", "=", lastRecordId);

		DynamicObject[] records = BusinessDataServiceHelper.load("sca_taskrecord",
				"id,progress,time,starttime,status,entryentity.detailconfig,entryentity.substatus,entryentity.substarttime,entryentity.subtime",
				new QFilter[] { filter }, "starttime desc");
		if (!CadEmptyUtils.isEmpty(records)) {
			DynamicObject record = records[0];
			DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entrys) {
				if(taskDetailId.compareTo(entry.getLong("detailconfig")) == 0) {
					entry.set("substatus", status);
					// substarttime is set only while empty, so a repeated status "2" keeps the
					// first start time, which the later elapsed-time step measures from.
					if("2".equals(status)) {
						if(entry.getDate("substarttime") == null) {
							entry.set("substarttime", new Date());
						}
					}
					// subtime is stored in milliseconds from substarttime, unlike the header time,
					// which is kept in seconds.
					if("4".equals(status)) {
						entry.set("subtime", TimeUtils.getMilliSecond(entry.getDate("substarttime"), new Date()));
					}
				}
			}
			SaveServiceHelper.update(record);
		}
	}
	
	/**
	 * Stores the detail text and the next-page parameter on matching step entries; their status
	 * and times are not changed.
	 */
	public static void upateTaskRecordEntryPara(Long taskConfigId, Long taskConfigDetailId, String detail, String nextPagePara, Long executor){

		Long lastRecordId = getLastTaskRecordId(taskConfigId, executor);
		QFilter filter = new QFilter("id", "=", lastRecordId);

		DynamicObject[] records = BusinessDataServiceHelper.load("sca_taskrecord",
				"id,progress,time,starttime,status,entryentity.detailconfig,entryentity.substatus,entryentity.substarttime,entryentity.subtime,entryentity.detail,entryentity.subparam",
				new QFilter[] { filter }, "starttime desc");
		if (!CadEmptyUtils.isEmpty(records)) {
			DynamicObject record = records[0];
			DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entrys) {
				if(taskConfigDetailId.compareTo(entry.getLong("detailconfig")) == 0) {
					entry.set("subparam", nextPagePara);
					entry.set("detail", detail);
				}
			}
			SaveServiceHelper.update(record);
		}
	}
	
	public static void updateErroToTaskRecordEntry(Long taskConfigId, Exception erro, Long executor) {
		// With no exception, or with an empty stack trace, the method returns before touching any
		// record.
		if(erro == null || erro.getStackTrace() == null || erro.getStackTrace().length < 1) {
			return;
		}
		StringBuilder erroStr = new StringBuilder();
		// The text starts with the cause, which StringBuilder writes as "null" when there is none,
		// followed by one stack frame per line.
		erroStr.append(erro.getCause()).append("\n");
		for(StackTraceElement traceElement : erro.getStackTrace()) {
			erroStr.append(traceElement).append("\n");
		}
		Long lastRecordId = getLastTaskRecordId(taskConfigId, executor);
		QFilter filter = new QFilter("id", "=", lastRecordId);

		DynamicObject[] records = BusinessDataServiceHelper.load("sca_taskrecord",
				"id,progress,time,starttime,status,entryentity.detailconfig,entryentity.substatus,entryentity.substarttime,entryentity.subtime,entryentity.detail,entryentity.subparam,entryentity.substatus substatus",
				new QFilter[] { filter }, "starttime desc");
		if (!CadEmptyUtils.isEmpty(records)) {
			DynamicObject record = records[0];
			DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entrys) {
				// Every entry in substatus "2" is switched to "3" with the error text, whatever
				// step it belongs to. The detail is cut to its first 255 characters, so a
				// 300-character trace keeps 255.
				if("2".equals(entry.getString("substatus"))) {
					entry.set("substatus", "3");
					entry.set("detail", erroStr.length() > 255 ? erroStr.substring(0,255) : erroStr.toString());
				}
			}
			SaveServiceHelper.update(record);
		}
		
	}

	/**
	 * The newest record by starttime wins; 0L is returned when none exists, and callers then
	 * filter on that id.
	 */
	public static Long getLastTaskRecordId(Long taskConfigId, Long executor) {
		QFilter filter = new QFilter("taskconfig", "=", taskConfigId);
		filter.and(new QFilter("executor", "=", executor));
		DynamicObject[] records = BusinessDataServiceHelper.load("sca_taskrecord", "id", new QFilter[]{filter}, "starttime desc");
		return CadEmptyUtils.isEmpty(records) ? 0L : records[0].getLong("id");
	}
	
	/**
	 * Same lookup as getLastTaskRecordId, but it returns the record itself with id, time and
	 * nextpagepara loaded, or null when there is none.
	 */
	public static DynamicObject getLastTaskRecord(Long taskId, Long executor) {
		QFilter filter = new QFilter("taskconfig", "=", taskId);
		filter.and(new QFilter("executor", "=", executor));
		DynamicObject[] records = BusinessDataServiceHelper.load("sca_taskrecord", "id,time,nextpagepara", new QFilter[]{filter}, "starttime desc");
		return CadEmptyUtils.isEmpty(records) ? null : records[0];
	}
	
	/**
	 * Writes the next-page parameter onto the header of the latest record; nothing happens when
	 * the task and executor have no record.
	 */
	public static void upTaskRecordNextPagePara(Long taskId, Long executor,String nextPagePara){
		DynamicObject taskRecord = getLastTaskRecord(taskId, executor);
		if(taskRecord == null) {
			return;
		}
		
		taskRecord.set("nextpagepara", nextPagePara);
		SaveServiceHelper.update(taskRecord);
	}

	
	
	/**
	 * Saves a record with one entry per configured step before opening the running form, so the
	 * form receives an id that already exists.
	 */
	public static void startDiffRunTask(IFormView view,Long taskId,String param) {
		
		Long taskRecordId = initCheckTaskRecord(taskId);
		
		FormShowParameter lsp = new FormShowParameter();
		lsp.setFormId("sca_difftaskrunning");
		lsp.setCustomParam("calcParam", param);
		lsp.setCustomParam("taskConfigId", taskId);
		lsp.setCustomParam("taskRecordId", taskRecordId);
		lsp.getOpenStyle().setShowType(ShowType.Floating);
		view.showForm(lsp);
		
	}
	
	public static void startDiffRunTask(IFormView view,IDataModel model,Long taskId,String param, String taskType) {
		
		// The calculation report is created first because its id is stored on the new record as
		// reportid, which continueDiffRunTask later searches by.
		Long checkReportId = RestoreCheckHelper.initDiffCheckCalcReport(param);
		Long calcReportId = RestoreCalcReportHelper.initDiffCalcReport(taskId, model, taskType);
		Long taskRecordId = initTaskRecord(taskId,calcReportId);
		
		FormShowParameter lsp = new FormShowParameter();
		lsp.setFormId("sca_difftaskrunning");
		lsp.setCustomParam("calcParam", param);
		lsp.setCustomParam("taskConfigId", taskId);
		lsp.setCustomParam("taskRecordId", taskRecordId);
		lsp.setCustomParam("checkReportId", checkReportId);
		lsp.setCustomParam("calcReportId", calcReportId);
		lsp.getOpenStyle().setShowType(ShowType.Floating);
		view.showForm(lsp);
		
	}
	
	/**
	 * Finds the record through its reportid, sets its status back to "2" and saves it, then
	 * reopens the running form with that record and report; no check report id is passed on this
	 * path.
	 */
	public static void continueDiffRunTask(IFormView view,IDataModel model,Long taskConfigId, Long reportId,String param){
		
		DynamicObject taskrecord = BusinessDataServiceHelper.loadSingle("sca_taskrecord", "id,status,progress", new QFilter[]{
				new QFilter("reportid", "=", reportId)});
		
		taskrecord.set("status", "2");
		
		SaveServiceHelper.save(new DynamicObject[] {taskrecord});
		
		FormShowParameter lsp = new FormShowParameter();
		lsp.setFormId("sca_difftaskrunning");
		lsp.setCustomParam("calcParam", param);
		lsp.setCustomParam("taskConfigId", taskConfigId);
		lsp.setCustomParam("taskRecordId", taskrecord.get("id"));
		lsp.setCustomParam("calcReportId", reportId);
		lsp.getOpenStyle().setShowType(ShowType.Floating);
		view.showForm(lsp);
		
	}
	
	private static Long initCheckTaskRecord(Long taskId) {
		DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle(taskId,"sca_taskconfig");
		
		DynamicObject taskrecord = BusinessDataServiceHelper.newDynamicObject("sca_taskrecord");
	    
	    // The id is generated up front so it can be returned without reloading the saved record.
	    Long id = DBServiceHelper.genGlobalLongId();
	    Date startTime = new Date();
	    taskrecord.set("id", id);
	    taskrecord.set("taskname", taskConfig.getString("name"));
	    taskrecord.set("starttime", startTime);
	    taskrecord.set("time", 0);
	    taskrecord.set("status", 2);
	    taskrecord.set("progress", 0);
	    // Executor is the current user id; the lookup methods filter on this field together with
	    // taskconfig.
	    taskrecord.set("executor", RequestContext.get().getUserId());
	    taskrecord.set("nextpage", taskConfig.getString("nextentity"));
	    taskrecord.set("taskconfig", taskConfig.getLong("id"));
	    
	    DynamicObjectCollection taskConfigEntrys = taskConfig.getDynamicObjectCollection("entryentity");
	    
	    DynamicObjectCollection taskrecordEntrys = taskrecord.getDynamicObjectCollection("entryentity");
	    
	    int seq = 1;
	    // Each config step becomes an entry with substatus 1 and a seq counting up from 1; only
	    // the first entry gets the run's start time.
	    for(DynamicObject entry : taskConfigEntrys) {
	    	DynamicObject taskrecordEntry = taskrecordEntrys.addNew(); 
	    	taskrecordEntry.set("detailconfig", entry.getPkValue());
	    	taskrecordEntry.set("subname", entry.getString("subname"));
	    	taskrecordEntry.set("subnextentity", entry.getString("subnextentity"));
	    	taskrecordEntry.set("substatus", 1);
	    	if(seq == 1) {
	    		taskrecordEntry.set("substarttime", startTime);
	    	}
	    	taskrecordEntry.set("seq", seq++);
	    }
	    
	    SaveServiceHelper.save(new DynamicObject[] {taskrecord});
	    
	    return id;
	}
	
	/**
	 * Builds the same header as initCheckTaskRecord but with no step entries, and links the record
	 * to the calculation report through reportid.
	 */
	private static Long initTaskRecord(Long taskId,Long calcReportId) {
		DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle(taskId,"sca_taskconfig");
		
		DynamicObject taskrecord = BusinessDataServiceHelper.newDynamicObject("sca_taskrecord");
	    
	    Long id = DBServiceHelper.genGlobalLongId();
	    Date startTime = new Date();
	    taskrecord.set("id", id);
	    taskrecord.set("taskname", taskConfig.getString("name"));
	    taskrecord.set("starttime", startTime);
	    taskrecord.set("time", 0);
	    taskrecord.set("status", 2);
	    taskrecord.set("progress", 0);
	    taskrecord.set("executor", RequestContext.get().getUserId());
	    taskrecord.set("nextpage", taskConfig.getString("nextentity"));
	    taskrecord.set("taskconfig", taskConfig.getLong("id"));
	    taskrecord.set("reportid", calcReportId);
	    
	    SaveServiceHelper.save(new DynamicObject[] {taskrecord});
	    
	    return id;
	}
}
