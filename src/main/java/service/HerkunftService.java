package service;

import core.AccessControl;
import core.DBManager;
import core.TraceabilityConfig;

import dto.EinsatzDTO;
import dto.HerkunftDTO;
import dto.LosDTO;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import model.Kunde;

import repo.EinsatzRepo;
import repo.HerkunftRepo;
import repo.KundeRepo;
import repo.LosRepo;

import util.AuditLogUtil;
import util.LogManager;

/**
 * Service für Datenherkunft (Herkuenfte).
 */
public class HerkunftService {
    private static final LogManager logger = LogManager.getInstance();
    
    private final HerkunftRepo herkunftRepo;
    private final EinsatzRepo einsatzRepo;
    private final KundeRepo kundeRepo = new KundeRepo();
    private final ProduktionService produktionService = new ProduktionService();
    
    public HerkunftService() {
        this.herkunftRepo = new HerkunftRepo();
        this.einsatzRepo = new EinsatzRepo();
    }
    
    /**
     * Findet eine Herkunft nach ID.
     * 
     * @param herkunftId Die ID der Herkunft
     * @return HerkunftDTO oder null, wenn nicht gefunden
     */
    public HerkunftDTO findById(long herkunftId) throws SQLException {
        return DBManager.inTransaction(conn -> {
            return herkunftRepo.findById(conn, herkunftId);
        });
    }
    
    /**
     * Findet alle Herkünfte für einen Kunden.
     * 
     * @param kndId Die Kunden-ID
     * @return Liste von HerkunftDTOs
     */
    public List<HerkunftDTO> findByKunde(int kndId) throws SQLException {
        return DBManager.inTransaction(conn -> {
            return herkunftRepo.findByKunde(conn, kndId);
        });
    }
    
    /**
     * Erstellt eine neue Herkunft.
     * 
     * Validiert:
     * - Kunde muss existieren
     * - Herkunftsart ist erforderlich
     * 
     * @param dto Die zu erstellende Herkunft
     * @return Die ID der neu erstellten Herkunft
     */
    public long erstelleHerkunft(HerkunftDTO dto) throws SQLException {
        AccessControl.requireWriteAccess();
        
        if (dto == null) {
            throw new IllegalArgumentException("Herkunft darf nicht null sein");
        }
        
        if (dto.getKndId() > 0) {
            Kunde kunde = DBManager.inTransaction(conn -> {
                return kundeRepo.findById(conn, dto.getKndId());
            });
            if (kunde == null) {
                throw new IllegalArgumentException("Kunde mit ID " + dto.getKndId() + " existiert nicht");
            }
        }
        
        if (dto.getHerkunftsart() == null || dto.getHerkunftsart().trim().isEmpty()) {
            throw new IllegalArgumentException("Herkunftsart ist erforderlich");
        }
        
        // Transaktion: Insert + Audit-Log atomar
        return (long) DBManager.inTransaction(conn -> {
            long neueId = herkunftRepo.insert(conn, dto);
            
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("Knd_ID", String.valueOf(dto.getKndId()));
            fields.put("Herkunftsart", dto.getHerkunftsart());
            fields.put("Sorte", AuditLogUtil.auditValue(dto.getSorte()));
            fields.put("Menge_Kg", AuditLogUtil.auditValue(dto.getMengeKg()));
            fields.put("Produktionsmethode", AuditLogUtil.auditValue(dto.getProduktionsmethode()));
            fields.put("Parzelle", AuditLogUtil.auditValue(dto.getParzelle()));
            fields.put("Eingangsdatum", AuditLogUtil.auditValue(dto.getEingangsdatum()));
            fields.put("Herkunftsland", AuditLogUtil.auditValue(dto.getHerkunftsland()));
            fields.put("Bemerkung", AuditLogUtil.auditValue(dto.getBemerkung()));

            AuditLogUtil.logInsertWithFields("Tabelle_Herkunft", String.valueOf(neueId), fields);
            logger.logInfo("Herkunft erstellt mit ID: " + neueId);
            return neueId;
        });
    }
    
    /**
     * Aktualisiert eine bestehende Herkunft.
     * 
     * @param dto Die zu aktualisierende Herkunft
     */
    public void aktualisiereHerkunft(HerkunftDTO dto) throws SQLException {
        AccessControl.requireWriteAccess();
        
        if (dto == null) {
            throw new IllegalArgumentException("Herkunft darf nicht null sein");
        }
        
        if (dto.getHerkunftId() <= 0) {
            throw new IllegalArgumentException("Herkunft-ID ist erforderlich für Update");
        }
        
        // Existenz prüfen (READ außerhalb der WRITE-Transaktion)
        HerkunftDTO existierende = findById(dto.getHerkunftId());
        if (existierende == null) {
            throw new IllegalArgumentException("Herkunft mit ID " + dto.getHerkunftId() + " existiert nicht");
        }
        
        if (dto.getHerkunftsart() == null || dto.getHerkunftsart().trim().isEmpty()) {
            throw new IllegalArgumentException("Herkunftsart ist erforderlich");
        }
        
        // Transaktion: Update + Audit-Log atomar
        DBManager.inTransactionVoid(conn -> {
            herkunftRepo.update(conn, dto);
            AuditLogUtil.logUpdate("Tabelle_Herkunft", String.valueOf(dto.getHerkunftId()), 
                "Record", null, "aktualisiert");
            logger.logInfo("Herkunft aktualisiert: ID " + dto.getHerkunftId());
        });
    }
    
    /**
     * Löscht eine Herkunft.
     * 
     * @param herkunftId Die ID der zu löschenden Herkunft
     */
    public void loescheHerkunft(long herkunftId) throws SQLException {
        AccessControl.requireWriteAccess();
        
        // Transaktion: Delete + Audit-Log atomar
        DBManager.inTransactionVoid(conn -> {
            herkunftRepo.delete(conn, herkunftId);
            AuditLogUtil.logDelete("Tabelle_Herkunft", String.valueOf(herkunftId));
            logger.logInfo("Herkunft gelöscht: ID " + herkunftId);
        });
    }
    
    /**
     * Speichert eine Herkunft (Insert oder Update, je nach herkunftId).
     * 
     * @param dto Die zu speichernde Herkunft
     * @return Die ID der Herkunft (bei Insert neue ID, bei Update die bestehende)
     */
    public long speichereHerkunft(HerkunftDTO dto) throws SQLException {
        AccessControl.requireWriteAccess();
        
        if (dto.getHerkunftId() > 0) {
            aktualisiereHerkunft(dto);
            return dto.getHerkunftId();
        } else {
            return erstelleHerkunft(dto);
        }
    }

    /**
     * Findet alle Herkünfte.
     * 
     * @return Liste von Maps mit den Herkunft-Daten
     */
    public List<Map<String, Object>> findAll() throws SQLException {
        return DBManager.inTransaction(conn -> {
            return herkunftRepo.findAll(conn);
        });
    }

    /**
     * Alias für {@link #getLosIdByHerkunftId(long)}.
     */
    public String getChargeIdByHerkunftId(long herkunftId) throws SQLException {
        return getLosIdByHerkunftId(herkunftId);
    }

    /**
     * Findet die Chargen-ID (Los_ID) für eine gegebene Herkunft-ID.
     * Nutzt EinsatzRepo: Herkunft → Produktion-ID → LosRepo → Los_ID.
     * 
     * @param herkunftId Die Herkunft-ID
     * @return Los_ID (z.B. "99-2026-01-CO") oder null, wenn nicht gefunden
     */
    public String getLosIdByHerkunftId(long herkunftId) throws SQLException {
        return DBManager.inTransaction(conn -> {
            // Step 1: Herkunft → Produktion-ID (über EinsatzRepo)
            Long prodId = einsatzRepo.findProdIdByHerkunftId(conn, herkunftId);
            if (prodId == null) {
                return null; // Keine Verknüpfung gefunden
            }
            
            // Step 2: Produktion → Los_ID (über LosRepo)
            LosRepo losRepo = new LosRepo();
            return losRepo.findLosIdByProduktion(conn, prodId.intValue());
        });
    }

    /**
     * Ermittelt die Produktions-ID zur Los-Kennung; null bei leerer oder unbekannter Kennung.
     */
    private Long prodIdFuerLosKennung(String losId) throws SQLException {
        if (losId == null || losId.isBlank()) {
            return null;
        }
        String id = losId.trim();
        return DBManager.inTransaction(conn -> {
            LosDTO los = new LosRepo().findById(conn, id);
            return los == null ? null : Long.valueOf(los.getProdId());
        });
    }

    /**
     * Anzahl verschiedener Herk\u00fcnfte (distinct Herkunft_ID) zu einer Produktion/Charge.
     */
    public int zaehleHerkunfteFuerCharge(String losId) throws SQLException {
        Long prodId = prodIdFuerLosKennung(losId);
        if (prodId == null) {
            return 0;
        }
        return DBManager.inTransaction(conn -> herkunftRepo.countDistinctHerkunftForCharge(conn, prodId));
    }

    /**
     * Eine Zeile je unterschiedlicher Herkunft zur Charge, erg\u00e4nzt um effektive Mengen in kg.
     */
    public List<Map<String, Object>> ladeHerkunftUebersichtZeilenFuerCharge(String losId) throws SQLException {
        Long prodId = prodIdFuerLosKennung(losId);
        if (prodId == null) {
            return List.of();
        }
        List<Map<String, Object>> rows = DBManager.inTransaction(conn -> herkunftRepo.findDistinctHerkunftRowsForCharge(conn, prodId));
        ergaenzeEffektiveMengenKgFuerCharge(losId, rows);
        return rows;
    }

    /**
     * L\u00e4dt die Herkunft der ersten Einsatz-Verkn\u00fcpfung einer Charge.
     * @return vollst\u00e4ndige HerkunftDTO oder null, wenn keine Herkunft verkn\u00fcpft ist
     */
    public HerkunftDTO findFirstHerkunftByChargeId(String losId) throws SQLException {
        Long prodId = prodIdFuerLosKennung(losId);
        if (prodId == null) {
            return null;
        }
        return DBManager.inTransaction(conn -> {
            List<EinsatzDTO> einsaetze = einsatzRepo.findByProduktion(conn, prodId);
            if (einsaetze != null && !einsaetze.isEmpty()) {
                Integer hid = einsaetze.get(0).getHerkunftId();
                if (hid != null && hid > 0) {
                    return herkunftRepo.findById(conn, hid.longValue());
                }
            }
            return null;
        });
    }

    /**
     * Erstellt eine Einsatz-Verknüpfung zwischen Charge (Los_ID) und Herkunft.
     * 
     * @param losId Los_ID (z.B. "99-2026-01-CO")
     * @param herkunftId Herkunft-ID
     */
    public void erstelleEinsatzVerknuepfung(String losId, long herkunftId) throws SQLException {
        Long prodId = prodIdFuerLosKennung(losId);
        if (prodId == null) {
            throw new IllegalArgumentException("Kein Warenlos für Kennung " + losId);
        }
        DBManager.inTransaction(conn -> {
            // Prüfen ob Verknüpfung bereits existiert
            if (einsatzRepo.existiertEinsatz(conn, prodId, (int) herkunftId)) {
                logger.logInfo("Einsatz-Verknüpfung für Produktion " + prodId + " und Herkunft " + herkunftId + " existiert bereits");
                return null;
            }
            
            EinsatzDTO dto = new EinsatzDTO(null, prodId, (int) herkunftId);
            einsatzRepo.insert(conn, dto);
            logger.logInfo("Einsatz-Verknüpfung für Produktion " + prodId + " und Herkunft " + herkunftId + " erstellt");
            return null;
        });
    }

    /**
     * Findet alle Rohstoffe (Einsatz-Verknüpfungen) für eine Charge mit Herkunft-Details.
     * Nutzt HerkunftRepo.findeRohstoffeFuerCharge().
     * 
     * @param losId Los_ID (z.B. "99-2026-01-CO")
     * @return Liste von Maps mit den Rohstoff-Zeilen, ergänzt um effektive Mengen in kg
     */
    public List<Map<String, Object>> findeRohstoffeFuerCharge(String losId) throws SQLException {
        Long prodId = prodIdFuerLosKennung(losId);
        if (prodId == null) {
            return List.of();
        }
        
        List<Map<String, Object>> rows = DBManager.inTransaction(conn -> {
            return herkunftRepo.findeRohstoffeFuerCharge(conn, prodId);
        });
        ergaenzeEffektiveMengenKgFuerCharge(losId, rows);
        return rows;
    }

    /**
     * Referenz-kg für die Charge: gesamte Litermenge, umgerechnet über TraceabilityConfig.
     * 0.0 bei leerer Kennung oder fehlender Litermenge.
     */
    public double berechneReferenzKgFuerCharge(String chargeId) throws SQLException {
        if (chargeId == null || chargeId.trim().isEmpty()) {
            return 0.0;
        }
        Double liter = produktionService.berechneTotaleLitermenge(chargeId.trim());
        if (liter == null || liter <= 0.0) {
            return 0.0;
        }
        return Math.max(0.0, TraceabilityConfig.rohstoffKgAusSaftLitern(liter));
    }

    /**
     * Ergänzt {@code Menge_kg} für Zeilen ohne positive Menge und markiert sie mit {@code Menge_kg_effektiv}.
     * Hat keine Zeile eine Menge, wird die Referenz-kg gleichmäßig auf alle Zeilen verteilt; sonst wird
     * nur der Rest (Referenz minus Summe der angegebenen Mengen) auf die Zeilen ohne Menge verteilt.
     */
    public void ergaenzeEffektiveMengenKgFuerCharge(String chargeId, List<Map<String, Object>> zeilen)
            throws SQLException {
        if (chargeId == null || chargeId.trim().isEmpty() || zeilen == null || zeilen.isEmpty()) {
            return;
        }
        double totalKg = berechneReferenzKgFuerCharge(chargeId);
        if (totalKg <= 0) {
            return;
        }

        boolean anyStrictlyPositive = false;
        for (Map<String, Object> row : zeilen) {
            if (doubleFromMengeField(row.get("Menge_kg")) > 0) {
                anyStrictlyPositive = true;
                break;
            }
        }
        if (!anyStrictlyPositive) {
            double anteil = Math.round(totalKg / zeilen.size());
            for (Map<String, Object> row : zeilen) {
                row.put("Menge_kg", anteil);
                row.put("Menge_kg_effektiv", Boolean.TRUE);
            }
            return;
        }

        double explicitSum = 0;
        List<Map<String, Object>> implicitRows = new ArrayList<>();
        for (Map<String, Object> row : zeilen) {
            double v = doubleFromMengeField(row.get("Menge_kg"));
            if (v > 0) {
                explicitSum += v;
            } else {
                implicitRows.add(row);
            }
        }
        if (implicitRows.isEmpty()) {
            return; // alles explizit angegeben
        }
        double remainder = Math.max(0.0, totalKg - explicitSum);
        // Nur den Rest auf die Zeilen ohne angegebene Menge verteilen.
        double per = implicitRows.size() > 0 ? Math.round(remainder / implicitRows.size()) : 0.0;
        for (Map<String, Object> row : implicitRows) {
            row.put("Menge_kg", per);
            row.put("Menge_kg_effektiv", Boolean.TRUE);
        }
    }

    /**
     * Liefert die (ggf. ergänzte) Menge in kg einer Herkunft innerhalb der Charge,
     * oder null, wenn keine positive Menge vorliegt.
     */
    public Double findeEffektiveMengeKgFuerHerkunft(String chargeId, long herkunftId) throws SQLException {
        if (chargeId == null || chargeId.trim().isEmpty() || herkunftId <= 0) {
            return null;
        }
        List<Map<String, Object>> zeilen = ladeHerkunftUebersichtZeilenFuerCharge(chargeId.trim());
        for (Map<String, Object> row : zeilen) {
            Object idObj = row.get("Herkunft_ID");
            if (idObj instanceof Number && ((Number) idObj).longValue() == herkunftId) {
                double v = doubleFromMengeField(row.get("Menge_kg"));
                return v > 0.0 ? Double.valueOf(v) : null;
            }
        }
        return null;
    }

    private static double doubleFromMengeField(Object wert) {
        if (wert == null) {
            return 0.0;
        }
        if (wert instanceof Number) {
            return ((Number) wert).doubleValue();
        }
        try {
            return Double.parseDouble(wert.toString().trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }
    
    /**
     * Liefert die bereits zugewiesene Menge für eine Produktion (Charge).
     * 
     * @param chargeId Die Chargen-ID (Los_ID)
     * @param excludeHerkunftId Optional: Herkunft-ID, die ausgenommen werden soll (kann null sein)
     * @return Gesamtmenge der bereits zugewiesenen Herkunften (ohne die ausgenommene), 0.0 ohne passende Charge
     */
    public Double getBereitsZugewieseneMenge(String chargeId, Long excludeHerkunftId) throws SQLException {
        Long prodId = prodIdFuerLosKennung(chargeId);
        if (prodId == null) {
            return 0.0;
        }
        return DBManager.inTransaction(conn -> herkunftRepo.getBereitsZugewieseneMenge(conn, prodId, excludeHerkunftId));
    }

    /**
     * Liefert die Herkünfte zu einer Produktion über ihre Einsatz-Verknüpfungen.
     * 
     * @param prodId Die Produktion-ID
     * @return Liste von Herkunft-DTOs
     */
    public List<HerkunftDTO> findByProduktion(int prodId) throws SQLException {
        return DBManager.inTransaction(conn -> {
            List<HerkunftDTO> herkuenfte = new ArrayList<>();
            for (EinsatzDTO e : einsatzRepo.findByProduktion(conn, prodId)) {
                HerkunftDTO h = e.getHerkunftId() != null ? herkunftRepo.findById(conn, e.getHerkunftId()) : null;
                if (h != null) {
                    herkuenfte.add(h);
                }
            }
            return herkuenfte;
        });
    }

    /**
     * Löscht alle Einsatz-Verknüpfungen einer Produktion und jede so verknüpfte Herkunft, auf die kein
     * anderer Einsatz mehr verweist; jede gelöschte Herkunft wird im Audit-Log protokolliert.
     * 
     * @param prodId Die Produktion-ID
     */
    public void loescheAlleHerkunftZuProduktion(int prodId) throws SQLException {
        DBManager.inTransactionVoid(conn -> {
            List<EinsatzDTO> einsaetze = einsatzRepo.findByProduktion(conn, prodId);

            einsatzRepo.deleteByProduktion(conn, prodId);
            for (EinsatzDTO e : einsaetze) {
                if (e.getHerkunftId() != null && herkunftRepo.loescheHerkunftWennKeinEinsatzMehr(conn, e.getHerkunftId())) {
                    AuditLogUtil.logDelete("Tabelle_Herkunft", String.valueOf(e.getHerkunftId()));
                }
            }

            logger.logInfo("Alle Herkünfte für Produktion " + prodId + " gelöscht");
        });
    }
}
