/*
 * Contract for a type that supplies a primary Item and a variant selected by a flag.
 */
package app.sources;

import app.items.Item;

public interface ItemSource {

	Item getPrimary();

	Item getVariant(boolean id);
}
