/*
 * Prepares and checks manufacturing fee import scheme bills when they are saved or submitted. A
 * validator checks each bill's entry rows, the production organization permission and, for bills
 * whose source system is "gl", that an account book can be found. Inside the transaction, expense
 * items are switched to their master ids for every bill. For batches whose first bill has addtype
 * "execl", each bill also gets its account book, and its assgrp text (such as "001:A,B;002:C") is
 * rewritten as JSON mapping each dimension's flexfield to value ids. Only dimension types attached
 * to the bill's leaf account views are kept. Account books are found through a map built by
 * getAccountBookMap with two kinds of key; getAccountBook tries "orgId@costAccountId" first and
 * then the bare cost account id.
 */
package kd.macc.sca.opplugin.feealloc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AccountViewHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MfgfeeBillImportHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.common.enums.ScaMfgFeeImpSchEnum;

public class MfgFeeImpSchSavePlugin extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(MfgFeeImpSchSavePlugin.class);

    /**
     * Adds these properties to the set loaded for the operation so the validator and the
     * transaction code can read them.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("assgrp");
        fieldKeys.add("addtype");
        fieldKeys.add("manuorg");
        fieldKeys.add("srcbizsys");
        fieldKeys.add("entryentity.costcenter");
        fieldKeys.add("entryentity.costcentertype");
        fieldKeys.add("entryentity.expenseitem");
        fieldKeys.add("entryentity.expenseitemtype");
        fieldKeys.add("entryentity.benefcostcentertype");
        fieldKeys.add("entryentity.benefcostcenter");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The message prefix depends on the operation key: "submit" gets the submit-failure text,
        // and any other key gets the save-failure text. Row and organization checks run for each
        // bill first; the account book check runs after one batched lookup.
        e.getValidators().add(new AbstractValidator() {
            public void validate() {
                String operateKey = this.getOperateKey();
                String tip = ResManager.loadKDString("保存失败。", "MfgFeeImpSchSavePlugin_0", "macc-sca-form", new Object[0]);
                if ("submit".equals(operateKey)) {
                    tip = ResManager.loadKDString("提交失败。", "MfgFeeImpSchSavePlugin_1", "macc-sca-form", new Object[0]);
                }
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                List<DynamicObject> dataDys = new ArrayList<>(16);
                for (ExtendedDataEntity dataEntity : dataEntities) {

                    this.checkValueType(dataEntity, tip);
                    this.checkOrgAndManuorg(dataEntity, tip);
                    dataDys.add(dataEntity.getDataEntity());
                }
                
                // The account book map is built once for all bills so that a single query serves
                // every checkAccountBook call.
                Map<String, Long> accountBookMap = MfgFeeImpSchSavePlugin.this.getAccountBookMap(dataDys.toArray(new DynamicObject[0]));
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    this.checkAccountBook(dataEntity, tip, accountBookMap);
                }
            }
			// Applies only when the source system number is "gl". The book is resolved by
			// organization plus cost account, falling back to the cost account alone. If neither
			// resolves, the error is added with the tip as the %s prefix.
			private void checkAccountBook(ExtendedDataEntity dataEntity, String tip, Map<String, Long> accountBookMap) {
				DynamicObject bill = dataEntity.getDataEntity();
				String srcBiz = bill.getString("srcbizsys.number");
				if (!"gl".equals(srcBiz)) {
					return;
				}
				long orgId = bill.getLong("org.id");
				Long costAccountId = bill.getLong("costaccount.id");
				Long accountBookId = MfgFeeImpSchSavePlugin.this.getAccountBook(orgId, costAccountId, accountBookMap);
				if(CadEmptyUtils.isEmpty(accountBookId)){
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s根据成本账簿获取对应会计账簿为空，请先在会计账簿维护账簿关联关系。", "MfgFeeImpSchSavePlugin_5", "macc-sca-form",
                            new Object[0]), tip));
				}
			}
            // A message is added for each row and field that breaks the rule, so one bill with two
            // bad rows can collect up to four messages.
            private void checkValueType(ExtendedDataEntity dataEntity , String tip) {
            	DynamicObject entity = dataEntity.getDataEntity();
            	DynamicObjectCollection entry = entity.getDynamicObjectCollection("entryentity");
            	// Every entry row's value types are checked.
            	for (DynamicObject row : entry) {
                	if (ScaMfgFeeImpSchEnum.VALUETYPE_FIXED.getValue().equals(row.getString("expenseitemtype"))
                			&& CadEmptyUtils.isEmpty(row.getDynamicObject("expenseitem"))) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s费用项目取值为固定值时，费用项目为必录项。", "MfgFeeImpSchSavePlugin_2", "macc-sca-form",
                                new Object[0]), tip));
                	}
                	if (ScaMfgFeeImpSchEnum.VALUETYPE_FIXED.getValue().equals(row.getString("costcentertype"))
                			&& CadEmptyUtils.isEmpty(row.getDynamicObject("costcenter"))) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s成本中心取值为固定值时，成本中心为必录项。", "MfgFeeImpSchSavePlugin_3", "macc-sca-form",
                                new Object[0]), tip));
                	}
            	}
            }

            // The check runs only when the bill has a production organization and its accounting
            // organization has multiple factories enabled. The production organization must then
            // be among those the user may use under that accounting organization for
            // "sca_mfgfeeimpsch".
            private void checkOrgAndManuorg(ExtendedDataEntity dataEntity, String tip) {
                long org = dataEntity.getDataEntity().getLong("org.id");
                long manuorg = dataEntity.getDataEntity().getLong("manuorg.id");
                if (!CadEmptyUtils.isEmpty(manuorg)) {
                    // 核算组织启用多工厂时，校验生产组织是否在有权限的生产组织内
                    if (OrgHelper.isOrgEnableMultiFactory(org)) {
                        List<Long> userHasPermManuorgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org,
                                "sca_mfgfeeimpsch");
                        if (!userHasPermManuorgs.contains(manuorg)) {
                            this.addErrorMessage(dataEntity,
                                    String.format(ResManager.loadKDString("%s请检查1.录入的生产组织是否有生产职能；2.核算组织与生产组织是否有委托关系；3.是否有录入的生产组织的权限。",
                                            "MfgFeeImpSchSavePlugin_4", "macc-sca-form", new Object[0]), tip));
                        }
                    }
                }
            }
        });
        super.onAddValidators(e);
    }

    /**
     * Example: org 100 and cost account 7 give the key "100@7". If that key has no entry, the
     * lookup falls back to key "7", which holds the book from the last query row for cost account
     * 7. The result can be null when neither key exists.
     */
    private Long getAccountBook(long orgId, Long costAccountId, Map<String, Long> accountBookMap) {
        // key规则: orgId@costAccountId
        StringBuilder keySb = new StringBuilder();
        keySb.append(orgId).append('@').append(costAccountId);
        Long accountBookId = accountBookMap.get(keySb.toString());
        if (CadEmptyUtils.isEmpty(accountBookId)) {
            // 首先匹配组织，否则只匹配成本账簿
            accountBookId = accountBookMap.get(String.valueOf(costAccountId));
        }
        return accountBookId;
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        logger.info("进入制造费用导入方案导入核算维度处理");
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // Expense item ids are replaced for every bill, before and regardless of the addtype check
        // below.
        setExpenseItem(dataEntities);
        DynamicObject tempBill = dataEntities[0];
        // Only the first bill's addtype is read, so the whole batch either goes through the
        // dimension and account book handling or skips it.
        String addtype = tempBill.getString("addtype");
        logger.info("进入制造费用导入方案导入核算维度处理,addtype =>{}",addtype);
        if (!"execl".equals(addtype)) {
            return;
        }
        // 会计科目编码 -> 核算维度编码集合
        Map<String, Set<String>> accountViewMap = this.getAccountViewMap(dataEntities);
        if (!accountViewMap.isEmpty()) {
            logger.info("会计科目维度:" + SerializationUtils.toJsonString(accountViewMap));
        }
        Map<String, Set<String>> assgrpMap = this.getAssgrpMap(dataEntities, accountViewMap);
        // When no bill yields a usable dimension, every bill's assgrp is cleared and the loop
        // below only logs. When at least one bill does, the other bills keep their raw text and
        // are parsed against the collected maps.
        if (assgrpMap.isEmpty()) {
            for (DynamicObject bill : dataEntities) {
                bill.set("assgrp", "");
            }
        }
        Map<String, DynamicObject> assgrpToEntityMap = this.getAssgrpToEntityMap(assgrpMap);
        Map<String, Map<String, String>> assgrpToValueNumAndIdMap = this.getAssgrpToValueNumAndIdMap(assgrpMap,
                assgrpToEntityMap);
        // The validator's map is not kept, so the account book map is queried again here.
        Map<String, Long> accountBookMap = this.getAccountBookMap(dataEntities);
        for (DynamicObject bill : dataEntities) {
            // Account books are set only on this path, that is, only when the first bill's addtype
            // is "execl".
            this.setAccoutBook(bill, accountBookMap);
            String assgrp = bill.getString("assgrp");
            if (StringUtils.isEmpty(assgrp)) {
				logger.info("MfgFeeImpSchSavePlugin==>核算维度为空");
            } else {
            	Map<String, List<String>> srcAssgrpMap = new HashMap<>(16);
            	// "001:A,B;002:C" splits into "001:A,B" and "002:C", and each is split on ":" into
            	// a number and a comma list. A segment without a colon, or with nothing after it
            	// (such as "001:"), gives fewer than two parts and is ignored.
            	String[] assgrpArr = assgrp.split(";");
            	for (String assgrpStr : assgrpArr) {
            		String[] assgrpSimple = assgrpStr.split(":");
            		if (assgrpSimple.length >= 2) {
						String assgrpNum = assgrpSimple[0].trim();
						String assgrpValues = assgrpSimple[1].trim();
						Map<String, String> valueMap = assgrpToValueNumAndIdMap.get(assgrpNum);
						// No value map exists for numbers dropped in getAssgrpMap, for example a
						// dimension not configured on the bill's accounts; such segments are
						// logged and left out of the JSON.
						if(valueMap != null && !valueMap.isEmpty()){
                            List<String> valueIdList = new ArrayList<>(10);
                            DynamicObject asstactType = assgrpToEntityMap.get(assgrpNum);
                            // The dimension type's flexfield is the key under which its value ids
                            // are stored.
                            String flexfield = asstactType.getString("flexfield");
                            String[] valueNumArr = assgrpValues.split(",");
                            for (String valueNum : valueNumArr) {
                                String valueId = valueMap.get(valueNum);
                                // Value numbers with no matching record are logged and skipped. If
                                // none match, an empty list is still stored under the flexfield.
                                if(StringUtils.isEmpty(valueId)) {
                                    logger.info("valueMap.get(valueNum) is null valueNum=>{}",valueNum);
                                } else {
                                    valueIdList.add(valueId);
                                }
                            }
                            srcAssgrpMap.put(flexfield, valueIdList);
						} else {
							logger.info("assgrpToValueNumAndIdMap.get(assgrpNum) is null assgrpNum=>{},assgrpValues=>{}",assgrpNum, assgrpValues);
						}
            			
                    }
            		
            	}
            	// The raw text is replaced by JSON of flexfield to id list, for example
            	// {"<flexfield of 001>":["<id of A>","<id of B>"]}.
            	String assgrpJson = SerializationUtils.toJsonString(srcAssgrpMap);
            	logger.info("assgrpJson ==>{}",assgrpJson);
                bill.set("assgrp", assgrpJson);
			}
        }
    }

    /**
     * Collects the expense item id of every entry row across all bills and maps them to master ids
     * in one call. It then overwrites expenseitem_id only on rows whose id mapped to a non-empty
     * master id; other rows keep their original item.
     */
    private static void setExpenseItem(DynamicObject[] dataEntities) {
        List<Long> expenseitemIdList = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                expenseitemIdList.add(entry.getLong("expenseitem.id"));
            }
        }
        Map<Long, Long> expenseitemMap = MfgfeeBillImportHelper.expenseitemIdToMasterId(expenseitemIdList);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                Long expenseitemMasterId = expenseitemMap.get(entry.getLong("expenseitem.id"));
                if(!CadEmptyUtils.isEmpty(expenseitemMasterId)){
                    entry.set("expenseitem_id",expenseitemMasterId);
                }
            }
        }
    }

    /**
     * Builds a new gl_accountbook object carrying only the resolved id and assigns it to the bill.
     * The id is whatever getAccountBook returned, which may be null.
     */
    private void setAccoutBook(DynamicObject bill, Map<String, Long> accountBookMap) {

        Long orgId = bill.getLong("org.id");
        Long costAccountId = bill.getLong("costaccount.id");
        Long accountBookId = getAccountBook(orgId, costAccountId, accountBookMap);
        DynamicObject accountBook = BusinessDataServiceHelper.newDynamicObject("gl_accountbook");
        accountBook.set("id", accountBookId);
        bill.set("accountbook", accountBook);
    }

    /**
     * Groups cost account ids by the calculation system of their cost account. Bills lacking a
     * cost account or a calculation system are skipped.
     */
    private Map<String, Long> getAccountBookMap(DynamicObject[] dataEntities) {
        Map<Long, Set<Long>> calSystemAndCostAcocuntMap = new HashMap<>(16);
        for (DynamicObject bill : dataEntities) {
            DynamicObject costAccount = bill.getDynamicObject("costaccount");
            if(costAccount == null) {
                continue;
            }
            Long calSystemId = costAccount.getLong("calsystem.id");
            if(calSystemId == null) {
                continue;
            }
            long costAccountId = bill.getLong("costaccount.id");
            calSystemAndCostAcocuntMap.computeIfAbsent(calSystemId,s -> new HashSet<>()).add(costAccountId);
        }

        // Each group is OR-ed onto this seed condition: books of that accounting system related to
        // any of that group's cost accounts. With no groups, the seed is the only condition
        // besides enable.
        QFilter calSystemAndCostAcocuntQF = new QFilter("org", "=", -1L);
        for (Map.Entry<Long, Set<Long>> entry : calSystemAndCostAcocuntMap.entrySet()) {
            Long calSystemId = entry.getKey();
            Set<Long> costAccountIds = entry.getValue();
            calSystemAndCostAcocuntQF.or(new QFilter("accountingsys", "=", calSystemId).and("b_entry.b_relatebook.fbasedataid","in",costAccountIds));
        }
        QFilter enableQf = new QFilter("enable", "=", Boolean.TRUE);

        QFilter[] qf = {enableQf, calSystemAndCostAcocuntQF};
        // The join to the related-book entry returns one row per cost account a book is related
        // to, so a book linked to two cost accounts appears twice.
        String fields = "id, org, b_entry.b_relatebook.fbasedataid AS costaccount, accounttable";
        DynamicObjectCollection accountBooks = QueryServiceHelper.query("gl_accountbook", fields, qf);
        // key规则: orgId@costAccountId
        StringBuilder keySb = new StringBuilder();
        String split = "@";
        Map<String, Long> accountBookMap = new HashMap<>(16);
        accountBooks.forEach(accountBook ->{
            // One builder is reused for every row, so it must be reset before each key.
            keySb.setLength(0);
            keySb.append(accountBook.getLong("org")).append(split).append(accountBook.getLong("costaccount"));
            // Each row is stored under both key forms. The bare cost account key is overwritten by
            // later rows, so it ends up holding the last book returned for that cost account.
            accountBookMap.put(keySb.toString(), accountBook.getLong("id"));
            accountBookMap.put(String.valueOf(accountBook.getLong("costaccount")), accountBook.getLong("id"));
        } );
        return accountBookMap;
    }
    
	/**
	 * Runs one query per dimension type, against the entity named by its value source, matching
	 * the collected value numbers. The result maps number to id, both as strings, and numbers with
	 * no record are simply absent.
	 */
	private Map<String, Map<String, String>> getAssgrpToValueNumAndIdMap(Map<String, Set<String>> assgrpMap,
			Map<String, DynamicObject> assgrpToEntityMap) {
		Map<String, Map<String, String>> assgrpToValueNumAndIdMap = new HashMap<>(16);
		for (Map.Entry<String, Set<String>> assgrpEntry : assgrpMap.entrySet()) {
			String assgrpNum = assgrpEntry.getKey();
			Set<String> valueNums = assgrpEntry.getValue();
			// Every key in assgrpMap is expected to have a row here, because getAssgrpToEntityMap
			// was queried with the same keys.
			DynamicObject asstactType = assgrpToEntityMap.get(assgrpNum);
			String entityNum = asstactType.getString("entityNum");
			QFilter valueNumQf = new QFilter("number", "in", valueNums);
			DynamicObjectCollection values = QueryServiceHelper.query(entityNum, "id, number",
					new QFilter[] { valueNumQf });
			Map<String, String> valueMap = new HashMap<>(16);
			values.forEach(value -> valueMap.put(value.getString("number"), value.getString("id")));
			assgrpToValueNumAndIdMap.put(assgrpNum, valueMap);
		}
		return assgrpToValueNumAndIdMap;
	}

	/**
	 * A single bd_asstacttype query for all collected dimension numbers. Each row carries number,
	 * flexfield and the value source's number aliased as entityNum.
	 */
	private Map<String, DynamicObject> getAssgrpToEntityMap(Map<String, Set<String>> assgrpMap) {
		Map<String, DynamicObject> assgrpToEntityMap = new HashMap<>(16);
		Set<String> assgrpNumbers = assgrpMap.keySet();
		QFilter numQf = new QFilter("number", "in", assgrpNumbers);
		DynamicObjectCollection asstactTypes = QueryServiceHelper.query("bd_asstacttype",
				"number, flexfield, valuesource.number AS entityNum", new QFilter[] { numQf });
		asstactTypes.forEach(asstactType -> assgrpToEntityMap.put(asstactType.getString("number"), asstactType));
		return assgrpToEntityMap;
	}

	/**
	 * For each bill with assgrp text, the bill's account views are reduced to leaf accounts and
	 * their configured dimension numbers are unioned. Only text segments naming one of those
	 * numbers are kept, and their values are merged across bills. Example: accounts configured
	 * with {001} and text "001:A,B;009:C" add 001→{A,B} and drop 009.
	 */
	private Map<String, Set<String>> getAssgrpMap(DynamicObject[] dataEntities,
			Map<String, Set<String>> accountViewMap) {
		Map<String, Set<String>> assgrpMap = new HashMap<>(16);
		for (DynamicObject bill : dataEntities) {
			String assgrp = bill.getString("assgrp");
			if (StringUtils.isEmpty(assgrp)) {
				continue;
			}
			Set<String> assgrpNumSet = new HashSet<>();
			DynamicObjectCollection accountViews = bill.getDynamicObjectCollection("accountviews");
			// 收集单据上的会计科目，取其末级科目的核算维度
			Set<Long> accountViewIdSet = new HashSet<>(16);
			for (DynamicObject accountView : accountViews) {
				accountViewIdSet.add(accountView.getDynamicObject("fbasedataid").getLong("id"));
			}
			// Dimensions are taken from leaf accounts only, so a parent account's configuration is
			// not consulted directly.
			Set<Long> leafAccountViewIds = AccountViewHelper.getLeafAccountViewByIds(accountViewIdSet);
			QFilter accountQf = new QFilter("id", "in", leafAccountViewIds);
			DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountview", "number",
					new QFilter[] { accountQf });
			for (DynamicObject account : accounts) {
				Set<String> assgrpNums = accountViewMap.get(account.getString("number"));
				if (assgrpNums != null) {
					assgrpNumSet.addAll(assgrpNums);
				}
			}
			// A bill whose accounts have no configured dimensions contributes nothing, and its
			// text is not parsed here.
			if(assgrpNumSet == null || assgrpNumSet.isEmpty()) {
				continue;
			}

			String[] assgrpArr = assgrp.split(";");
			if(assgrpArr == null || assgrpArr.length == 0) {
				continue;
			}
			for (String assgrpStr : assgrpArr) {
				String[] assgrpSimple = assgrpStr.split(":");
				if (assgrpSimple.length >= 2) {
					String assgrpNum = assgrpSimple[0].trim();
					String assgrpValues = assgrpSimple[1].trim();
					if (assgrpNumSet.contains(assgrpNum)) {
						// Only the number and the whole value list are trimmed; individual values
						// are split on commas as they stand.
						Set<String> assgrpValueSet = Arrays.stream(assgrpValues.split(",")).collect(Collectors.toSet());
						if (!assgrpValueSet.isEmpty()) {
							assgrpMap.computeIfAbsent(assgrpNum, k -> new HashSet<>()).addAll(assgrpValueSet);
						}
					}
				}
			}

		}
		return assgrpMap;
	}

	/**
	 * Gathers account views from all bills that have assgrp text and reduces them to leaf
	 * accounts. A single query joined to the check item entries then returns one row per account
	 * and dimension pair. Rows without a dimension number are skipped, so accounts with no
	 * dimensions do not appear as keys.
	 */
	private Map<String, Set<String>> getAccountViewMap(DynamicObject[] dataEntities) {
		Set<Long> accountViewIdSet = new HashSet<>(16);
		for (DynamicObject bill : dataEntities) {
			String assgrp = bill.getString("assgrp");
			if (StringUtils.isEmpty(assgrp)) {
				continue;
			}
			// 收集单据上的会计科目
			DynamicObjectCollection accountViews = bill.getDynamicObjectCollection("accountviews");
			for (DynamicObject accountView : accountViews) {
				accountViewIdSet.add(accountView.getDynamicObject("fbasedataid").getLong("id"));
			}
		}
		Set<Long> leafAccountViewIds = AccountViewHelper.getLeafAccountViewByIds(accountViewIdSet);
		QFilter accountQf = new QFilter("id", "in", leafAccountViewIds);
		DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountview",
				"number, checkitementry.asstactitem.number AS assgrpNum", new QFilter[] { accountQf });
		Map<String, Set<String>> accountViewMap = new HashMap<>(16);
		accounts.forEach(account -> {
			if (!StringUtils.isEmpty(account.getString("assgrpNum"))) {
				accountViewMap.computeIfAbsent(account.getString("number"), k -> new HashSet<>())
						.add(account.getString("assgrpNum"));
			}
		});
		return accountViewMap;
	}

	
}
