/* Stand-in for the platform's form view (host only): a map-backed page cache; records what the code showed. */
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;

public class RecordingFormView implements IFormView {
    public final Map<String, String> cache = new HashMap<>();
    public final Map<String, Boolean> visible = new HashMap<>();
    public OperationResult shownResult;
    public String shownOpName;
    public final List<String> errors = new ArrayList<>();
    public final List<String> tips = new ArrayList<>();

    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }
    };

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void setVisible(Boolean v, String... keys) {
        for (String key : keys) {
            visible.put(key, v);
        }
    }

    /**
     * Only keeps the result and operation name, where the platform view shows them to the user; a
     * later call overwrites both.
     */
    @Override
    public void showOperationResult(OperationResult result, String opName) {
        shownResult = result;
        shownOpName = opName;
    }

    @Override
    public void showErrorNotification(String message) {
        errors.add(message);
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }
}
