/*
 * Customizes batch import of WIP cost check records: it sets the default key fields and override
 * options, and in beforeSave checks and fills in each imported row before the platform saves it.
 * beforeSave first scans every row to require one accounting org and one cost account, and
 * collects manufacturing org, cost center and cost object numbers. It then resolves the org and
 * cost account ids and the current period through getPeriod, and maps the collected numbers to ids
 * in one shared map. A second pass builds a key for each row and rejects rows with missing fields,
 * duplicate keys or keys absent from the service's loaded data. It stamps the period, modifier and
 * modify time onto the rows that survive.
 */
package kd.macc.aca.opplugin.wipcostcheck;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.business.wipcostcheck.WipCostCheckService;

public class WipCostCheckImportPlugin extends BatchImportPlugin {

	@Override
	public List<String> getDefaultLockUIs() {
		// A new list is built on each call; the two entries are import-dialog control keys handed
		// to the platform as locked by default.
		List<String> lockKeys = new ArrayList<>();
		lockKeys.add("keyfields");
		lockKeys.add("flexpanelap6");
		return lockKeys;
	}

	@Override
	public String getDefaultImportType() {
		return "overridenew";
	}

	/**
	 * 默认关键字段
	 */
	@Override
	public String getDefaultKeyFields() {
		// Comma-separated field keys; each matches the value of one of the five ComboItems offered
		// in getOverrideFieldsConfig.
		return "org,costcenter,costaccount,period,costobject";
	}

	/**
	 * 可选关键字配置
	 */
	@Override
	public List<ComboItem> getOverrideFieldsConfig() {
		// Each item pairs a localized label loaded through ResManager with the field key it
		// selects.
		List<ComboItem> items = new ArrayList<>();
		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("核算组织", "WipCostCheckImportPlugin_0", "macc-aca-opplugin", new Object[0])),
				"org"));
		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("成本中心", "WipCostCheckImportPlugin_2", "macc-aca-opplugin", new Object[0])),
				"costcenter"));
		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("成本账簿", "WipCostCheckImportPlugin_3", "macc-aca-opplugin", new Object[0])),
				"costaccount"));
		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("核算期间", "WipCostCheckImportPlugin_4", "macc-aca-opplugin", new Object[0])), "period"));
		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("成本核算对象", "WipCostCheckImportPlugin_5", "macc-aca-opplugin", new Object[0])),
				"costobject"));
		return items;
	}

	@Override
	protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger)
	{
		super.beforeSave(billdatas, logger);

		// Without an options map the method returns right after the parent's beforeSave, so no row
		// is checked or changed.
		Map<String, Object> option = this.ctx.getOption();
		if (option == null) {
			return;
		}
		Object importtype = option.get("importtype");

		// excel中的第1条数据核算组织是该编号 以此验证导入的excel中的数据属于同一核算组织
		String orgNumber = null;
		// excel中的第1条数据成本账簿是该编号 以此验证导入的excel中的数据属于同一成本账簿
		String costaccountNumber = null;
		// 以下存储所有需要转换的数据编号
		HashSet<String> manuorgNumSet = new HashSet<>(billdatas.size());
		HashSet<String> costcenterNumSet = new HashSet<>(billdatas.size());
		HashSet<String> costobjectNumSet = new HashSet<>(billdatas.size());
		// The first pass only gathers and checks consistency. Rows lacking org or costaccount are
		// skipped here and rejected with a log entry in the second pass. Example: if the org
		// numbers are A, A, B, the third row throws and aborts the whole batch.
		for (ImportBillData billdata : billdatas)
		{
			JSONObject data = billdata.getData();

			JSONObject org = data.getJSONObject("org");
			if (org == null) {
				continue;
			}
			JSONObject costaccount = data.getJSONObject("costaccount");
			if (costaccount == null) {
				continue;
			}

			// 判断是否是同一核算组织的数据
			String excelNumber = org.getString("number");
			if (orgNumber == null) {
				orgNumber = excelNumber;
			} else if (!orgNumber.equals(excelNumber)) {
				throw new KDBizException(ResManager.loadKDString("数据的核算组织不是同一个，无法进行引入，请检查。", "WipCostCheckImportPlugin_6", "macc-aca-opplugin", new Object[0]));
			}

			// 判断是否是同一成本账簿的数据
			excelNumber = costaccount.getString("number");
			if (costaccountNumber == null) {
				costaccountNumber = excelNumber;
			} else if (!costaccountNumber.equals(excelNumber)) {
				throw new KDBizException(ResManager.loadKDString("数据的成本账簿不是同一个，无法进行引入，请检查。", "WipCostCheckImportPlugin_7", "macc-aca-opplugin", new Object[0]));
			}

			// 存储需要转换的数据
			JSONObject manuorg = data.getJSONObject("manuorg");
			if (manuorg != null) {
				manuorgNumSet.add(manuorg.getString("number"));
			}
			JSONObject costcenter = data.getJSONObject("costcenter");
			if (costcenter != null) {
				costcenterNumSet.add(costcenter.getString("number"));
			}
			JSONObject costobject = data.getJSONObject("costobject");
			if (costobject != null) {
				// Cost objects are identified by billno, not number, and the same field is read
				// again in the second pass.
				costobjectNumSet.add(costobject.getString("billno"));
			}
		}
		// 取核算组织
		List<Object> orgList = QueryServiceHelper.queryPrimaryKeys("bos_org", new QFilter[] { new QFilter("number", "=", orgNumber) }, null, 2);
		if (orgList.size() != 1) {
			throw new KDBizException(String.format(ResManager.loadKDString("核算组织编号为 %s 的编号不唯一,请检查。", "WipCostCheckImportPlugin_8", "macc-aca-opplugin", new Object[0]), orgNumber));
		}
		Long orgId = (Long) orgList.get(0);

		// 取成本账簿
		List<Object> costaccountList = QueryServiceHelper.queryPrimaryKeys("cal_bd_costaccount", new QFilter[] { new QFilter("number", "=", costaccountNumber) }, null, 2);
		if (costaccountList.size() != 1) {
			throw new KDBizException(String.format(ResManager.loadKDString("成本账簿 %s 的编号不唯一,请检查。", "WipCostCheckImportPlugin_22", "macc-aca-opplugin", new Object[0]), costaccountNumber));
		}
		Long costAccountId = (Long) costaccountList.get(0);

		// The single period found here is used both for the service load and as every row's period
		// value.
		DynamicObject period = getPeriod(orgId, costAccountId);
		if (period == null) {
			throw new KDBizException(ResManager.loadKDString("“核算组织”和“成本账簿”未维护核算期间信息，请检查。", "WipCostCheckImportPlugin_10", "macc-aca-opplugin", new Object[0]));
		}

		// 将需要转换的数据，转换number->id
		HashMap<String, Long> numToIds = new HashMap<>(billdatas.size() * 2);
		// 生产组织
		DataSet orgDataSet = QueryServiceHelper.queryDataSet("WipCostCheckImportPlugin", "bos_org", "id,number",
				new QFilter[] { new QFilter("number", "in", manuorgNumSet) }, null);
		orgDataSet.forEach(row -> {
			String numberKey = row.getString("number");
			numberKey = StringUtils.isEmpty(numberKey) ? "manuorg" : numberKey.concat("manuorg");
			numToIds.put(numberKey, row.getLong("id"));
		});
		// Each DataSet is closed once forEach has consumed it, before the next query opens.
		orgDataSet.close();
		// 成本中心
		DataSet costcenterDataSet = QueryServiceHelper.queryDataSet("WipCostCheckImportPlugin", "bos_costcenter", "id,number",
				new QFilter[] { new QFilter("number", "in", costcenterNumSet) }, null);
		costcenterDataSet.forEach(row -> {
			String numberKey = row.getString("number");
			numberKey = StringUtils.isEmpty(numberKey) ? "center" : numberKey.concat("center");
			numToIds.put(numberKey, row.getLong("id"));
		});
		costcenterDataSet.close();
		// 成本核算对象
		DataSet costobjectDataSet = QueryServiceHelper.queryDataSet("WipCostCheckImportPlugin", "cad_costobjectf7", "id,billno",
				new QFilter[] { new QFilter("billno", "in", costobjectNumSet),
						new QFilter("costaccount", "in", new Long[] { 0L, costAccountId }) },
				null);
		costobjectDataSet.forEach(row -> {
			String numberKey = row.getString("billno");
			numberKey = StringUtils.isEmpty(numberKey) ? "cost" : numberKey.concat("cost");
			numToIds.put(numberKey, row.getLong("id"));
		});
		costobjectDataSet.close();

		WipCostCheckService wipCostCheckService = new WipCostCheckService();
		// Loads the existing data for this org, cost account and period. The result becomes a map
		// whose keys use the same format as keyBuilder below, which is what makes the later lookup
		// line up.
		DataSet fullDataSet = wipCostCheckService.loadDataByCondition(orgId, 0L, costAccountId, new HashSet<>(),
				period);
		// 键为 生产组织id@成本中心id@成本核算对象id
		Map<String, BigDecimal> checkNumMap = wipCostCheckService.loadDataDataSetConvertMap(fullDataSet);
		fullDataSet.close();

		Iterator<ImportBillData> iterator = billdatas.iterator();
		// One builder is reused for all rows and cleared at the top of each iteration.
		StringBuilder keyBuilder = new StringBuilder();
		ImportBillData billdata;
		JSONObject data;
		// 判断在本次保存中是否出现重复的数据
		HashSet<String> sameData = new HashSet<>();
		// 缓存成本账簿id
		Map<String, Long> costaccountIds = new HashMap<>(10);
		while (iterator.hasNext())
		{
			keyBuilder.setLength(0);// 初始化组装字符串
			billdata = iterator.next();
			data = billdata.getData();

			// # 校验核算组织
			JSONObject org = data.getJSONObject("org");
			if (org == null) {
				// Every rejection logs a failure at the row's start index and removes the row
				// through the iterator, so the row is dropped from billdatas and is not saved.
				logger.log(billdata.getStartIndex(), ResManager.loadKDString("请填写核算组织信息。", "WipCostCheckImportPlugin_11", "macc-aca-opplugin", new Object[0])).fail();
				iterator.remove();
				continue;
			}
			String orgnum = org.getString("number");
			if (StringUtils.isEmpty(orgnum)) {
				logger.log(billdata.getStartIndex(), ResManager.loadKDString("请填写核算组织编号。", "WipCostCheckImportPlugin_12", "macc-aca-opplugin", new Object[0])).fail();
				iterator.remove();
				continue;
			}

			// # 校验生产组织
			JSONObject manuorg = data.getJSONObject("manuorg");
			if (manuorg == null) {
				// A missing manufacturing org contributes 0 to the key. A number not found in
				// numToIds appends the text "null" instead. Example key: "0@1001@2002".
				keyBuilder.append(0L).append("@");
			} else {
				String number = manuorg.getString("number");
				number = StringUtils.isEmpty(number) ? "manuorg" : number.concat("manuorg");
				keyBuilder.append(numToIds.get(number)).append("@");
			}

			// # 校验成本账簿
			JSONObject costaccount = data.getJSONObject("costaccount");
			if (costaccount == null) {
				logger.log(billdata.getStartIndex(), ResManager.loadKDString("请填写成本账簿信息。", "WipCostCheckImportPlugin_13", "macc-aca-opplugin", new Object[0])).fail();
				iterator.remove();
				continue;
			}

			String costaccountnum = costaccount.getString("number");
			if (StringUtils.isEmpty(costaccountnum)) {
				logger.log(billdata.getStartIndex(), ResManager.loadKDString("请填写成本账簿编码。", "WipCostCheckImportPlugin_23", "macc-aca-opplugin", new Object[0])).fail();
				iterator.remove();
				continue;
			}
			// 缓存成本账簿id
			Long costaccountId = costaccountIds.get(costaccountnum);
			if (costaccountId != null) {
				QFilter numberQFilter = new QFilter("number", "=", costaccountnum);
				DynamicObject costaccountDyn = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount", "id", numberQFilter.toArray());
				costaccountId = costaccountDyn == null ? 0L : costaccountDyn.getLong("id");
				costaccountIds.put(costaccountnum, costaccountId);
			}

			// 校验期间
			if (period == null) {
				logger.log(billdata.getStartIndex(), ResManager.loadKDString("“核算组织”和“成本账簿”未维护核算期间信息，请检查。", "WipCostCheckImportPlugin_10", "macc-aca-opplugin", new Object[0])).fail();
				iterator.remove();
				continue;
			}
			// 附上查询的期间
			JSONObject jsonObject = new JSONObject();
			// The row's own period value is replaced by the current period id from getPeriod,
			// wrapped with importprop "id".
			jsonObject.put("importprop", "id");
			jsonObject.put("id", period.getLong("currentperiod"));
			data.put("period", jsonObject);


			// # 校验成本中心
			JSONObject costcenter = data.getJSONObject("costcenter");
			if (costcenter == null) {
				logger.log(billdata.getStartIndex(), ResManager.loadKDString("请填写成本中心信息。", "WipCostCheckImportPlugin_15", "macc-aca-opplugin", new Object[0])).fail();
				iterator.remove();
				continue;
			}

			String costcenterNumber = costcenter.getString("number");
			if (StringUtils.isEmpty(costcenterNumber)) {
				logger.log(billdata.getStartIndex(), ResManager.loadKDString("请填写成本中心编号。", "WipCostCheckImportPlugin_16", "macc-aca-opplugin", new Object[0])).fail();
				iterator.remove();
				continue;
			}
			// The cost center id is looked up with the "center" suffix used when the map was
			// filled. An unresolved number appends "null".
			keyBuilder.append(numToIds.get(costcenterNumber.concat("center"))).append("@");

			// # 校验成本核算对象

			JSONObject costobject = data.getJSONObject("costobject");
			if (costobject == null) {
				logger.log(billdata.getStartIndex(), ResManager.loadKDString("请填写成本核算对象信息。", "WipCostCheckImportPlugin_17", "macc-aca-opplugin", new Object[0])).fail();
				iterator.remove();
				continue;
			}
			String costobjectBillno = costobject.getString("billno");
			if (StringUtils.isEmpty(costobjectBillno)) {
				logger.log(billdata.getStartIndex(), ResManager.loadKDString("请填写成本核算对象编码。", "WipCostCheckImportPlugin_24", "macc-aca-opplugin", new Object[0])).fail();
				iterator.remove();
				continue;
			}
			// A resolved id is written back into the row's costobject JSON. An unresolved billno
			// uses 0 in the key and leaves the JSON unchanged.
			Long costobjectId = numToIds.get(costobjectBillno.concat("cost"));
			if (costobjectId != null) {// 回填成本核算对象id
				costobject.put("id", costobjectId);
			} else {
				costobjectId = 0L;
			}
			keyBuilder.append(costobjectId);

			// The key holds only manuorg, cost center and cost object. The org and cost account
			// are already known to be the same for the whole batch from the first pass.
			String key = keyBuilder.toString();
			if (sameData.contains(key)) {
				logger.log(billdata.getStartIndex(), ResManager.loadKDString("在本次保存中,存在与本条数据相同的,核算组织,生产组织,成本中心,账簿,成本核算对象的数据。", "WipCostCheckImportPlugin_19", "macc-aca-opplugin", new Object[0]))
				.fail();
				iterator.remove();
				continue;
			}
			sameData.add(key);

			// Only the key's presence is tested. A combination that does not occur in the loaded
			// data cannot be imported.
			BigDecimal checkNum = checkNumMap.get(key);
			if (checkNum == null) {
				logger.log(billdata.getStartIndex(), ResManager.loadKDString("未找到该核算组织,成本中心,成本账簿本期对应的成本核算对象的数据,无法引入请检查。", "WipCostCheckImportPlugin_20", "macc-aca-opplugin", new Object[0])).fail();
				iterator.remove();
				continue;
			}

			// The modifier is set to the current user's id and the modify time to now, on every
			// row that passes all checks.
			JSONObject modifierJson = new JSONObject();
			modifierJson.put("importprop", "id");
			modifierJson.put("id", Long.valueOf(RequestContext.get().getUserId()));
			data.put("modifier", modifierJson);
			data.put("modifytime", new Date());
		}
	}

	/**
	 * Queries the system control entries of the org whose entry has the given cost account. It
	 * returns the first row, carrying the currentperiod id and its begin and end dates, or null
	 * when none match; when several match, the first in query order wins.
	 */
	private DynamicObject getPeriod(Long orgId, Long costaccountId) {
		QFilter periodfilter = new QFilter("org", "=", orgId);
		periodfilter.and(new QFilter("entry.costaccount", "=", costaccountId));
		DynamicObjectCollection cal_sysctrlentity = QueryServiceHelper.query("cal_sysctrlentity",
				"id,entry.currentperiod.id currentperiod,entry.currentperiod.begindate as begindate,entry.currentperiod.enddate as enddate",
				periodfilter.toArray());
		if (cal_sysctrlentity.size() > 0) {
			return cal_sysctrlentity.get(0);
		}
		return null;
	}
}
