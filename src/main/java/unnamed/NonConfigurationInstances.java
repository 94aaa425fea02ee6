/*
 * Holds five untyped package-visible references and has no methods of its own.
 */
package unnamed;

import android.support.v4.util.SimpleArrayMap;

import java.util.ArrayList;

final class NonConfigurationInstances {
	Object activity;
	Object custom;
	SimpleArrayMap children;
	ArrayList fragments;
	SimpleArrayMap loaders;
}
