package kd.bos.servicehelper.operation;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the platform's operation service: runs an operation (op key) of an entity on rows.
 * The plug-ins and validators bound to the op key in the entity's metadata, "ops": {"save":
 * {"plugins": [class, ...], "validators": [class, ...]}}, take part in this order: prepare
 * properties, add validators, the validators (a row with a message drops out), before the
 * transaction, then in one transaction: begin, the operation's own
 * effect, end; after the commit: after. Own effects: save stores the rows (a row without a billstatus
 * as a draft, A); submit, audit and unaudit store them with billstatus B, C or A when the entity
 * has that field; enable stores
 * them with enable "1"; delete removes them; other op keys have none. The result fails when
 * any row had a message.
 */
public class OperationServiceHelper {
    private static final Map<String, String> STATUS = Map.of("submit", "B", "audit", "C", "unaudit", "A");
    private static int depth;

    /** Runs the operation on the stored rows of the ids. */
    public static OperationResult executeOperate(String opKey, String entity, Object[] ids, OperateOption option) {
        return executeOperate(opKey, entity, BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entity)), option);
    }

    /** Runs the operation on the rows given, saved or not. */
    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] rows, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        JSONObject ops = type.getMetadata().getJSONObject("ops");
        JSONObject op = ops == null || ops.getJSONObject(opKey) == null ? new JSONObject() : ops.getJSONObject(opKey);
        List<AbstractOperationServicePlugIn> plugins = newInstances(op.getJSONArray("plugins"));
        plugins.forEach(p -> p.onPreparePropertys(new PreparePropertysEventArgs()));
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs(newInstances(op.getJSONArray("validators")));
        plugins.forEach(p -> p.onAddValidators(validators));
        OperationResult result = new OperationResult();
        List<ExtendedDataEntity> passed = new ArrayList<>();
        for (DynamicObject row : rows) {
            passed.add(new ExtendedDataEntity(row));
        }
        for (AbstractValidator validator : validators.getValidators()) {
            validator.initialize(opKey, passed.toArray(new ExtendedDataEntity[0]));
            validator.validate();
            for (Map.Entry<ExtendedDataEntity, List<String>> error : validator.getErrors().entrySet()) {
                result.getMessages().addAll(error.getValue());
                passed.remove(error.getKey());
            }
        }
        result.setSuccess(result.getMessages().isEmpty());
        DynamicObject[] data = passed.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        if (data.length == 0) {
            return result;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(opKey, data);
        plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
        inTransaction(() -> {
            plugins.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(opKey, data)));
            effect(opKey, type, data);
            plugins.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(opKey, data)));
        });
        for (DynamicObject row : data) {
            result.getSuccessPkIds().add(row.getPkValue());
        }
        plugins.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(opKey, data)));
        return result;
    }

    private static void effect(String opKey, MainEntityType type, DynamicObject[] rows) {
        if ("delete".equals(opKey)) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : rows) {
                ids.add(row.getPkValue());
            }
            DataStore.delete(type, ids);
        } else if ("save".equals(opKey) || STATUS.containsKey(opKey)) {
            for (DynamicObject row : rows) {
                if (type.getProperty("billstatus") != null && (STATUS.containsKey(opKey) || StringUtils.isEmpty(row.getString("billstatus")))) {
                    row.set("billstatus", STATUS.getOrDefault(opKey, "A"));
                }
            }
            SaveServiceHelper.save(rows);
        } else if ("enable".equals(opKey)) {
            for (DynamicObject row : rows) {
                row.set("enable", "1");
            }
            SaveServiceHelper.save(rows);
        }
    }

    /** Runs the work in one transaction of the store (the outermost operation's); rolls back on a failure. */
    private static synchronized void inTransaction(Runnable work) {
        Connection conn = DataStore.connection();
        try {
            if (depth++ == 0) {
                conn.setAutoCommit(false);
            }
            work.run();
            if (depth == 1) {
                conn.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } catch (RuntimeException e) {
            if (depth == 1) {
                rollback(conn);
            }
            throw e;
        } finally {
            if (--depth == 0) {
                try {
                    conn.setAutoCommit(true);
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private static void rollback(Connection conn) {
        try {
            conn.rollback();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** New instances of the classes named. */
    @SuppressWarnings("unchecked")
    static <T> List<T> newInstances(JSONArray classes) {
        List<T> instances = new ArrayList<>();
        for (int i = 0; classes != null && i < classes.size(); i++) {
            try {
                instances.add((T) Class.forName(classes.getString(i)).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return instances;
    }
}
