// Stands in for ZBar's SymbolSet: the codes found by the last ImageScanner.scanImage.
package net.sourceforge.zbar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SymbolSet implements Iterable<Symbol> {
	final List<Symbol> mSymbols = new ArrayList<Symbol>();

	@Override
	public Iterator<Symbol> iterator() {
		return mSymbols.iterator();
	}
}
