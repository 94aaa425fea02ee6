package unnamed;

import android.support.v4.util.SimpleArrayMap;

import java.util.ArrayList;

/**
 * Plain holder of five fields with no behavior of its own.
 */
final class l {
	Object a;
	Object b;
	SimpleArrayMap c;
	ArrayList d;
	SimpleArrayMap e;
}
