/*
 * Plugin for the confirm and unconfirm operations on material-consumption allocation bills. In
 * beginOperationTransaction each bill is passed to confirm or unconfirm, which switch its status
 * fields or return null to leave it alone; the changed bills are then saved in one call. In
 * endOperationTransaction, bills whose appnum is "eca" are either pushed into new
 * eca_costcarrybill bills (confirm) or have their linked carry bills unaudited and deleted
 * (unconfirm). Push or delete failures throw KDBizException, and the push runs inside a
 * transaction handle that is marked for rollback on any exception.
 */
package kd.macc.aca.opplugin.feealloc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.enums.ScaAllocEnum;
import kd.macc.cad.common.enums.BillBaseEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 *  <p> 服務成本材料耗用分配單操作插件</p>
 *  <p>確認操作成功以後，下推生成成本結轉單;
 *  反確認操作成功后，删除成本結轉單</p>
 */
public class MatAllocateOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Logs the number of rows selected for pushing and each per-bill push failure.
     */
    private Log logger = LogFactory.getLog(MatAllocateOpPlugin.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new MatAllocateOpValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads header, entry and status fields so that confirm, unconfirm, checkVoucher, the push
        // and the appnum filter can read them.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("org");
        fieldKeys.add("costcenter");
        fieldKeys.add("costaccount");
        fieldKeys.add("manuorg");
        fieldKeys.add("period");
        fieldKeys.add("alloctype");
        fieldKeys.add("costobject");
        fieldKeys.add("usetype");
        fieldKeys.add("allocstatus");
        fieldKeys.add("useamount");
        fieldKeys.add("useqty");
        fieldKeys.add("entryentity");
        fieldKeys.add("amount");
        fieldKeys.add("qty");
        fieldKeys.add("allocvalue");
        fieldKeys.add("price");
        fieldKeys.add("costdriver");
        fieldKeys.add("billstatus");
        fieldKeys.add("auditdate");
        fieldKeys.add("appnum");

        fieldKeys.add("material");
        fieldKeys.add("vouchernum");
        fieldKeys.add("srcbilltype");
        fieldKeys.add("entryentity.costobejctentry");
        fieldKeys.add("entryentity.seq");
        fieldKeys.add("entryentity.elemententry");
        fieldKeys.add("entryentity.subelemententry");
        fieldKeys.add("costaccount");
        fieldKeys.add("period");
        fieldKeys.add("isreturnitem");
        fieldKeys.add("entryentity.entrystatus");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e){
        super.beginOperationTransaction(e);
        // Collects only bills that confirm or unconfirm actually changed, since a null return
        // means the bill stays as it was.
        DynamicObject[] datas = e.getDataEntities();
        List<DynamicObject> list = new ArrayList<>();

        for (DynamicObject data : datas) {
            DynamicObject saveItem = null;
            // For any other operation key saveItem stays null, so nothing is collected.
            switch (e.getOperationKey()){
                case "op_confirm":
                    saveItem = confirm(data);
                    break;
                case "op_unconfirm":
                    saveItem = unconfirm(data);
                    break;
            }
            if(saveItem != null){
                list.add(saveItem);
            }
        }
        //保存單據
        switch (e.getOperationKey()){
            case "op_confirm":
            case "op_unconfirm":
                save(list);
                break;
        }
    }

    private void save(List<DynamicObject> list) {
        if(CadEmptyUtils.isEmpty(list)){
            return;
        }

        // The first bill alone decides which save overload is used. If its id is empty, the
        // aca_matalloc type is fetched from the metadata cache and passed in; otherwise the
        // type-less overload is used for the whole list.
        DynamicObject item = list.get(0);
        Long id = item.getLong("id");
        if(CadEmptyUtils.isEmpty(id)){
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("aca_matalloc");
            SaveServiceHelper.save(type,list.toArray(new DynamicObject[0]));
        }else{
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        }
    }

    /** 单据审批状态更新为已审核 */
    private DynamicObject confirm(DynamicObject item) {
        //分配计算结果
        DynamicObjectCollection entrys = item.getDynamicObjectCollection("entryentity");
        // A bill is confirmed only when it has entry rows and its allocstatus matches the
        // allocated value, ignoring case. For example, an already confirmed bill or one with no
        // entries returns null and is not saved.
        if(!CadEmptyUtils.isEmpty(entrys)
                && ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue().equalsIgnoreCase(item.getString("allocstatus"))){
            // Confirming sets three fields together: status confirmed, bill status audited, and
            // audit date set to the server time.
            item.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
            item.set("billstatus", BillBaseEnum.BILL_STATUS_AUDITED.getValue());//审核状态
            item.set("auditdate", TimeServiceHelper.now());//审核时间
            return item;
        }
        return null;
    }

    /** 单据审批状态更新为暂存 */
    private DynamicObject unconfirm(DynamicObject item) {
        // checkVoucher returns true when there is no voucher, so it is negated. A bill with a
        // voucher number is left unchanged.
        boolean hasVoucher = !this.checkVoucher(item);
        if (hasVoucher){
            return null;
        }

        //分配计算结果
        boolean canUnConfirm = ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equalsIgnoreCase(item.getString("allocstatus"));
        if (!canUnConfirm){
            return null;
        }
        item.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
        item.set("billstatus", BillBaseEnum.BILL_STATUS_STAGED.getValue());//暂存状态
        return item;
    }

    /** vouchernum字段不为空: 已生成了凭证*/
    private boolean checkVoucher(DynamicObject matAlloc) {
        String voucherNum = matAlloc.getString("vouchernum");
        // commons-lang3 isEmpty treats only null and "" as empty. A single-space value therefore
        // counts as having a voucher here.
        return StringUtils.isEmpty(voucherNum);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        //筛选出ECA产品的数据源单据,添加到选择列表中
        List<ListSelectedRow> selectedRows = new ArrayList<>(16);
        // Rows are selected by appnum only. Each "eca" bill in the operation becomes a
        // ListSelectedRow keyed by its primary key.
        for (DynamicObject dyn : e.getDataEntities()) {
            if("eca".equals(dyn.getString("appnum"))){
                selectedRows.add(new ListSelectedRow(dyn.getPkValue()));
            }
        }
        // Logged before the empty check, so a count of 0 is also recorded.
        logger.info("服务成本材料耗用分配下推成本结转单：{}",selectedRows.size());
        if(selectedRows.isEmpty()){
            return;
        }

        switch (e.getOperationKey()){
            case "op_confirm":  //确认：下推成本结转单
                this.pushCarryBill(selectedRows);
                break;
            case "op_unconfirm"://反确认：则删除成本结转单
                this.delCarryBill(selectedRows);
                break;
        }
    }

    private void delCarryBill(List<ListSelectedRow> selectedRows) {
        //凭证号必须为空--已生成凭证的不许删除
        List<Object> ids = new ArrayList<>(16);
        selectedRows.forEach(p -> ids.add(p.getPrimaryKeyValue()));

        // Finds carry bills sourced from these bills, of bill type aca_matalloc, whose vouchernum
        // equals a single space. Carry bills with any other voucher number are not touched.
        QFilter[] filters = new QFilter[]{
                new QFilter("srcbillid", "in", ids),
                new QFilter("billtype", "=", "aca_matalloc"),
                new QFilter("vouchernum", "=", " ")
        };
        // Only the ids are queried, because the unaudit and delete operations below take primary
        // keys.
        DynamicObjectCollection collection = QueryServiceHelper.query("eca_costcarrybill","id", filters);
        List<Long> carryBillIds = new ArrayList<>(collection.size());
        for (DynamicObject dynamicObject : collection) {
            carryBillIds.add(dynamicObject.getLong("id"));
        }
        if (carryBillIds.isEmpty()) {
            return;
        }
        // The carry bills are unaudited first, then deleted; a failure fails the unconfirm.
        OperationResult result = OperationServiceHelper.executeOperate("unaudit","eca_costcarrybill",
                carryBillIds.toArray(), OperateOption.create());
        // Delete is attempted only if unaudit succeeded. The message in the thrown exception comes
        // from whichever step failed.
        if (result.isSuccess()) {
            result = OperationServiceHelper.executeOperate("delete","eca_costcarrybill",
                    carryBillIds.toArray(), OperateOption.create());
        }
        if (!result.isSuccess()) {
            throw new KDBizException(String.format(ResManager.loadKDString("删除成本结转单失败：%s。",
                    "MatAllocateOpPlugin_1", "macc-aca-opplugin", new Object[0]), result.getMessage()));
        }
    }

    private void pushCarryBill(List<ListSelectedRow> selectedRows) {
        // Pushes aca_matalloc into eca_costcarrybill with rights assumed. The conversion report is
        // built so that failed source bills can be reported in pushErrorMsgHandle.
        PushArgs pushArgs = new PushArgs();
        //源单实体
        pushArgs.setSourceEntityNumber("aca_matalloc");
        //目标单实体
        pushArgs.setTargetEntityNumber("eca_costcarrybill");
        //有权限
        pushArgs.setHasRight(true);
        pushArgs.setBuildConvReport(true);
        pushArgs.setSelectedRows(selectedRows);

        // TX.required gives a transaction handle. Any exception, including the push-failure one
        // thrown inside, marks it for rollback before being rethrown, so carry bills saved by
        // pushAndSave are undone.
        try (TXHandle handle = TX.required()) {
            try {
                ConvertOperationResult pushResult = ConvertServiceHelper.pushAndSave(pushArgs);
                if (!pushResult.isSuccess()){
                    StringBuilder errMessage = pushErrorMsgHandle(pushResult);
                    throw new KDBizException(String.format(ResManager.loadKDString(
                            "自动下推失败：%s。", "MatAllocateOpPlugin_0",
                            "macc-aca-opplugin", new Object[0]),
                            errMessage.toString()));
                }
            }catch (Exception e){
                handle.markRollback();
                throw e;
            }
        }

    }

    /**
     * Starts with the overall result message, then appends each failed source bill's message with
     * no separator; every failure is also logged.
     */
    private StringBuilder pushErrorMsgHandle(ConvertOperationResult pushResult) {
        StringBuilder errMessage = new StringBuilder();
        errMessage.append(pushResult.getMessage());
        String billMessage;
        for (SourceBillReport billReport : pushResult.getBillReports()) {
            if (!billReport.isSuccess()){
                billMessage = billReport.getFailMessage();
                logger.error("下推成本结转单失败：{}",billMessage);
                errMessage.append(billMessage);
            }
        }
        return errMessage;
    }

}
