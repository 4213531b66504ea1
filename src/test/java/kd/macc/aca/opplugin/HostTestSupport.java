package kd.macc.aca.opplugin;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.ScenarioData;
import standin.Store;

/**
 * Test base: an empty store and user 1 before each test, records and bills from JSON, and operations run through
 * the operation service as the platform runs them.
 */
public abstract class HostTestSupport {

    @BeforeEach
    void resetHost() {
        Store.reset();
        RequestContext.get().setCurrUserId(1L);
    }

    /** Saves {"entity": [records]} into the store. */
    protected static void data(String json) {
        ScenarioData.save(JSON.parseObject(json, Feature.OrderedField));
    }

    /** A bill as a form hands it over: not saved, references loaded. */
    protected static DynamicObject bill(String entity, String json) {
        return ScenarioData.bill(entity, JSON.parseObject(json, Feature.OrderedField));
    }

    protected static OperationResult operate(String opKey, String entity, OperateOption option, Object[] billsOrIds,
                                             AbstractValidator... validators) {
        return OperationServiceHelper.executeOperate(opKey, entity, billsOrIds, option, validators);
    }

    protected static OperationResult operate(String opKey, String entity, Object... billsOrIds) {
        return operate(opKey, entity, OperateOption.create(), billsOrIds);
    }

    /** Every message of the result: the bills' errors and the operation's own message. */
    protected static String messages(OperationResult result) {
        List<String> all = new ArrayList<>();
        result.getBillErrors().values().forEach(all::addAll);
        if (result.getMessage() != null) {
            all.add(result.getMessage());
        }
        return String.join("\n", all);
    }

    /** The stored record, references as ids. */
    protected static JSONObject stored(String entity, long id) {
        return ScenarioData.toJson(Store.load(entity, id));
    }
}
