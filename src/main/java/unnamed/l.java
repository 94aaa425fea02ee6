package unnamed;

import java.util.ArrayList;

/**
 * Plain holder of five fields with no behavior of its own.
 */
final class l {
	Object a;
	Object b;
	cd c;
	ArrayList d;
	cd e;
}
