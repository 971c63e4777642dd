/*
 * Keeps a static list of factories for ERP-transfer settings sections, seeded with seven
 * constructors and extendable through register. createAll calls each factory once, so every call
 * returns new section instances, and then sorts them by getOrder in ascending order.
 */
package gui.panel.erptansfer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * Registry der ERPTransfer-Einstellungsabschnitte. Neue Konstruktoren per
 * {@link #register(Supplier)} anbinden.
 */
public final class ErpTransferSettingsRegistry {

	/**
	 * A copy-on-write list lets register add entries while createAll is iterating; the loop works
	 * on a snapshot of the list and does not fail.
	 */
	private static final List<Supplier<ErpTransferSettingsSection>> FACTORIES = new CopyOnWriteArrayList<>();

	static {
		FACTORIES.add(ErpTransferAllgemeinSection::new);
		FACTORIES.add(ErpTransferZvQrSection::new);
		FACTORIES.add(ErpTransferProdukteSection::new);
		FACTORIES.add(ErpTransferMwstDefaultsSection::new);
		FACTORIES.add(ErpTransferZusatzartikelSection::new);
		FACTORIES.add(ErpTransferExportBehaviorSection::new);
		FACTORIES.add(ErpTransferTestXmlSection::new);
	}

	private ErpTransferSettingsRegistry() {
	}

	/** Fügt einen weiteren Einstellungsabschnitt zur Registry hinzu. */
	public static void register(Supplier<ErpTransferSettingsSection> factory) {
		// Null factories are dropped here, so createAll never calls get on a null entry.
		if (factory != null)
			FACTORIES.add(factory);
	}

	/** Erzeugt alle angemeldeten Abschnitte, sortiert nach {@link ErpTransferSettingsSection#getOrder()}. */
	public static List<ErpTransferSettingsSection> createAll() {
		List<ErpTransferSettingsSection> sections = new ArrayList<>();
		for (Supplier<ErpTransferSettingsSection> f : FACTORIES)
			sections.add(f.get());
		// List.sort is stable, so sections with equal order values keep their registration order;
		// for example, two sections using the default 100 stay in the order they were added.
		sections.sort(Comparator.comparingInt(ErpTransferSettingsSection::getOrder));
		return sections;
	}
}
