// Stand-in's own (not the platform's code): the host runner. It does the host platform's part of
// starting the contract services: java kd.bos.host.HostRunner STORE.json CALLS.json loads the
// entity store, runs each call in order, prints "Service.method => <result as JSON>" per call (an
// exception prints its class and message), then prints the store as JSON.
package kd.bos.host;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.servicehelper.DispatchServiceHelper;

public class HostRunner {
    private static final String SERVICE_PACKAGE = "kd.scmc.conm.mservice.";
    private static final String ID_SETS = "java.util.Map<java.lang.Long, java.util.Set<java.lang.Long>>";

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: HostRunner STORE.json CALLS.json");
            System.exit(2);
        }
        EntityStore.load(read(args[0]));
        for (Object item : (List<Object>) EntityStore.parse(read(args[1]))) {
            Map<String, Object> call = (Map<String, Object>) item;
            String service = (String) call.get("service");
            Map<String, Object> execute = (Map<String, Object>) call.get("execute");
            String method = (String) (execute == null ? call.get("method") : execute.get("method"));
            String result;
            try {
                result = EntityStore.toJson(execute == null ? invoke(service, method, (List<Object>) call.get("args")) : execute(service, execute));
            } catch (Exception e) {
                result = e.getClass().getName() + ": " + e.getMessage();
            }
            System.out.println(service + "." + method + " => " + result);
        }
        System.out.println(EntityStore.current().toJson());
    }

    /** A transaction call: the parameter handed to the service's transaction entry. */
    public static Object execute(String service, Map<String, Object> execute) throws ReflectiveOperationException {
        CommonParam param = new CommonParam();
        param.putAll(execute);
        BaseECService ecService = (BaseECService) Class.forName(SERVICE_PACKAGE + service + "Impl").getDeclaredConstructor().newInstance();
        return ecService.execute(param, null);
    }

    /** A service call through the dispatcher, its JSON arguments converted to the declared types. */
    public static Object invoke(String service, String method, List<Object> args) throws ReflectiveOperationException {
        Object[] values = args.toArray();
        for (Method candidate : Class.forName(SERVICE_PACKAGE + service + "Impl").getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == values.length) {
                Type[] types = candidate.getGenericParameterTypes();
                for (int i = 0; i < values.length; i++) {
                    if (ID_SETS.equals(types[i].getTypeName())) {
                        values[i] = toIdSets((Map<String, Object>) values[i]);
                    }
                }
            }
        }
        return DispatchServiceHelper.invokeBizService("scmc", "conm", service, method, values);
    }

    private static Map<Long, Set<Long>> toIdSets(Map<String, Object> json) {
        Map<Long, Set<Long>> idSets = new LinkedHashMap<>();
        json.forEach((id, ids) -> idSets.put(Long.valueOf(id), new LinkedHashSet<>((List<Long>) ids)));
        return idSets;
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }
}
