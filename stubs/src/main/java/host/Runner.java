// The host runner: does the platform's part for the plug-ins. Reads one command a line and prints what the views show.
package host;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.FormView;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class Runner {
    private final List<String> output = new ArrayList<>();
    private Path base = Paths.get(".");

    /** A new run: empty store, no forms, no grants, the default request context. */
    public Runner() {
        DataStore.clear();
        PermissionServiceHelper.revokeAll();
        RequestContext.set(new RequestContext());
        FormView.reset();
        FormView.setPrinter(line -> {
            output.add(line);
            System.out.println(line);
        });
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java host.Runner SCRIPT");
            System.exit(2);
        }
        Runner runner = new Runner();
        runner.base = Paths.get(args[0]).toAbsolutePath().getParent();
        runner.run(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
    }

    /** Files named in commands are read relative to this folder. */
    public Runner base(Path folder) {
        this.base = folder;
        return this;
    }

    /** Runs every line of the script; returns what the views showed meanwhile. */
    public String run(String script) {
        int from = output.size();
        for (String line : script.split("\n")) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                output.add("> " + line);
                System.out.println("> " + line);
                try {
                    command(line);
                } catch (IOException | RuntimeException e) {
                    FormView.print("failed: " + e);
                }
            }
        }
        return String.join("\n", output.subList(from, output.size()));
    }

    private void command(String line) throws IOException {
        String[] words = line.split("\\s+", 3);
        String rest = line.substring(words[0].length()).trim();
        FormView view = FormView.current();
        switch (words[0]) {
            case "data":
                load(JSON.parseObject(read(words[1])));
                break;
            case "file":
                FileServiceFactory.getAttachmentFileService().upload(new FileItem(base.resolve(words[2]).getFileName().toString(),
                        words[1], new ByteArrayInputStream(Files.readAllBytes(base.resolve(words[2])))));
                break;
            case "user":
                RequestContext context = RequestContext.get().copy();
                context.setUserId(words[1]);
                context.setOrgId(Long.parseLong(words[2]));
                RequestContext.set(context);
                break;
            case "grant":
                PermissionServiceHelper.grant(RequestContext.get().getCurrUserId(), rest.split("\\s+"));
                break;
            case "open":
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(words[1]);
                if (words.length > 2) {
                    String json = view == null ? words[2] : words[2].replace("$PAGE", view.getPageId());
                    parameter.setCustomParams(JSON.parseObject(json));
                }
                FormView.open(parameter, view, true);
                break;
            case "set":
                String[] parts = rest.split("\\s+");
                Object value = parts.length > 1 && !"null".equals(parts[1]) ? parts[1] : null;
                value = "\"\"".equals(value) ? "" : value;
                if (parts.length > 2) {
                    view.getModel().setValue(parts[0], value, Integer.parseInt(parts[2]));
                } else {
                    view.getModel().setValue(parts[0], value);
                }
                break;
            case "select":
                String[] keys = rest.isEmpty() ? new String[0] : rest.split("\\s+");
                if (view.getListEntity() != null) {
                    Object[] pks = new Object[keys.length];
                    for (int i = 0; i < keys.length; i++) {
                        pks[i] = Long.valueOf(keys[i]);
                    }
                    ((BillList) view.getControl("billlistap")).select(pks);
                } else {
                    int[] rows = new int[keys.length];
                    for (int i = 0; i < keys.length; i++) {
                        rows[i] = Integer.parseInt(keys[i]);
                    }
                    ((EntryGrid) view.getControl(firstEntry(view))).selectRows(rows);
                }
                break;
            case "click":
                click(view, words[1]);
                break;
            case "operate":
                AfterDoOperationEventArgs args = new AfterDoOperationEventArgs(view, words[1], new OperationResult(true));
                view.getPlugins().forEach(p -> p.afterDoOperation(args));
                break;
            case "upload":
                Path path = base.resolve(words[2]);
                String url = "/tempfile/upload/" + DataStore.newId() + "/" + path.getFileName();
                FileServiceFactory.getAttachmentFileService().upload(new FileItem(path.getFileName().toString(), url,
                        new ByteArrayInputStream(Files.readAllBytes(path))));
                Control control = view.getControl(words[1]);
                UploadEvent uploadEvent = new UploadEvent(control, new Object[]{url});
                new ArrayList<>(control.getUploadListeners()).forEach(l -> l.afterUpload(uploadEvent));
                break;
            case "answer":
                FormView.answerConfirm("yes".equalsIgnoreCase(words[1]) ? MessageBoxResult.Yes : MessageBoxResult.No);
                break;
            case "dblclick":
                if (view.getListEntity() != null) {
                    BillList list = view.getControl("billlistap");
                    ListRowClickEvent event = new ListRowClickEvent(list, new ListSelectedRow(Long.valueOf(words[1])));
                    new ArrayList<>(list.getDoubleClickListeners()).forEach(l -> l.listRowDoubleClick(event));
                } else {
                    EntryGrid grid = view.getControl(firstEntry(view));
                    RowClickEvent event = new RowClickEvent(grid, Integer.parseInt(words[1]));
                    new ArrayList<>(grid.getRowClickListeners()).forEach(l -> l.entryRowDoubleClick(event));
                }
                break;
            case "progress":
                for (Control bar : new ArrayList<>(view.getControls().values())) {
                    if (bar instanceof ProgressBar) {
                        new ArrayList<>(((ProgressBar) bar).getProgressListeners())
                                .forEach(l -> l.onProgress(new kd.bos.form.control.events.ProgressEvent(bar)));
                    }
                }
                break;
            case "value":
                FormView.print("value " + words[1] + ": " + view.getModel().getValue(words[1]));
                break;
            case "dump":
                DynamicObject[] rows = BusinessDataServiceHelper.load(words[1], "id", null);
                FormView.print("dump " + words[1] + " (" + rows.length + " rows)");
                for (DynamicObject row : rows) {
                    FormView.print("  " + FormView.format(row));
                }
                break;
            default:
                throw new IllegalArgumentException("unknown command " + words[0]);
        }
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(base.resolve(name)), StandardCharsets.UTF_8);
    }

    private static String firstEntry(FormView view) {
        return view.getDefinition().getJSONObject("entries").keySet().iterator().next();
    }

    private static void click(FormView view, String key) {
        Control control = view.getControl(key);
        if (!control.getClickListeners().isEmpty()) {
            BeforeClickEvent before = new BeforeClickEvent(control);
            new ArrayList<>(control.getClickListeners()).forEach(l -> l.beforeClick(before));
            new ArrayList<>(control.getClickListeners()).forEach(l -> l.click(new EventObject(control)));
            return;
        }
        for (Control toolbar : new ArrayList<>(view.getControls().values())) {
            ItemClickEvent event = new ItemClickEvent(toolbar, key);
            new ArrayList<>(toolbar.getItemClickListeners()).forEach(l -> l.itemClick(event));
        }
    }

    /** Stores {"entity": [{field: value}, ...]}; entry rows are arrays under the entry's name. */
    public static void load(JSONObject data) {
        for (String entity : data.keySet()) {
            JSONArray rows = data.getJSONArray(entity);
            for (int i = 0; i < rows.size(); i++) {
                SaveServiceHelper.save(new DynamicObject[]{kd.bos.servicehelper.util.DynamicObjectSerializeUtil
                        .deserialize("[" + rows.getJSONObject(i).toJSONString() + "]", kd.bos.entity.EntityMetadataCache.getDataEntityType(entity))[0]});
            }
        }
    }
}
