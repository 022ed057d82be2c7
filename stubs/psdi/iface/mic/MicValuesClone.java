// Stands in for a class of the MAXIMO system so that these services run here.
package psdi.iface.mic;

import com.wm.util.Values;
import java.util.Collections;
import java.util.LinkedHashSet;

/** Deep copy of a Values tree: nested Values and Values[] are copied, other values shared. */
public class MicValuesClone {
	public MicValuesClone() {
	}

	public Values clone(Values v) {
		return clone(v, false);
	}

	public Values clone(Values v, boolean flag) {
		if (v == null) return null;
		Values c = new Values();
		for (String k : new LinkedHashSet<>(Collections.list(v.keys()))) c.put(k, copy(v.get(k)));
		return c;
	}

	private Object copy(Object o) {
		if (o instanceof Values v) return clone(v, false);
		if (!(o instanceof Values[] a)) return o;
		Values[] c = new Values[a.length];
		for (int i = 0; i < a.length; i++) c[i] = clone(a[i], false);
		return c;
	}
}
