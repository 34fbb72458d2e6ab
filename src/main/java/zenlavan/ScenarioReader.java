package zenlavan;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Properties;

import jalvatra.api.ExtendedAttributeDescriptor;
import jalvatra.api.RiskMeasureDescriptors;
import jalvatra.api.RiskScenarioITF;
import jalvatra.api.ScenarioRiskMeasureDescriptors;

/**
* This class parses the risk scenarios sent in binary format, as configured by an XML schema whose
* entry <code>SCENARIO</code> names the values of each scenario (';' separated), example:
* <code>
 * <entry key="SCENARIO">ULT_UND_PRICE;IMP_VOLATILITY</entry>
 * </code>
 * Each record holds the scenario id as an XDR string, the number of values, then the values as
 * floats in schema order.
 */
public class ScenarioReader {

    private static final String SCENARIO_KEY = "SCENARIO";

    /**
     * The descriptor of each schema position; null where the schema names an unknown attribute,
     * so that position is read and skipped.
     */
    private ExtendedAttributeDescriptor<?>[] eadByIndex_ = null;
    /**
     * Distinct known descriptors in first-seen schema order; every scenario gets this attribute
     * set.
     */
    private ExtendedAttributeDescriptor<?>[] eads_ = null;

    public ScenarioReader(File schemaFile)
    throws FileNotFoundException, InvalidPropertiesFormatException, IOException {
        // Closed in finally even when the XML is malformed.
        InputStream schemaContent = new FileInputStream(schemaFile);
        Properties schema = new Properties();
        try {
            schema.loadFromXML(schemaContent);
        } finally {
            schemaContent.close();
        }
        init(schema);
    }

    private void init(Properties schema) throws InvalidPropertiesFormatException {
        HashMap<String, ExtendedAttributeDescriptor> eadMap = new HashMap<String, ExtendedAttributeDescriptor>();
        // Both descriptor classes feed one map, so a schema may name risk measures and scenario
        // attributes alike.
        MetricReader.fillEadMap(eadMap, RiskMeasureDescriptors.class.getDeclaredFields());
        MetricReader.fillEadMap(eadMap, ScenarioRiskMeasureDescriptors.class.getDeclaredFields());

        // A schema without the SCENARIO entry is rejected at construction rather than at read
        // time.
        String value = schema.getProperty(SCENARIO_KEY);
        if (value == null) {
            throw new InvalidPropertiesFormatException("Missing " + SCENARIO_KEY + " entry");
        }
        // Entries are trimmed: "ULT_UND_PRICE; IMP_VOLATILITY" gives positions 0 and 1.
        String[] attribs = value.split(";");
        eadByIndex_ = new ExtendedAttributeDescriptor<?>[attribs.length];
        List<ExtendedAttributeDescriptor<?>> known = new ArrayList<ExtendedAttributeDescriptor<?>>();
        for (int i = 0; i < attribs.length; i++) {
            ExtendedAttributeDescriptor<?> ead = eadMap.get(attribs[i].trim());
            eadByIndex_[i] = ead;
            // A name repeated in the schema is kept once in eads_, but each of its positions still
            // maps to it, so the later position's value is set last.
            if (ead != null && !known.contains(ead)) {
                known.add(ead);
            }
        }
        eads_ = known.toArray(new ExtendedAttributeDescriptor<?>[0]);
    }

    /**
     * Get the scenarios from the binary file.
     * @param scenarioFile
     * @return <b>List<RiskScenarioITF></b> in file order
     * @throws FileNotFoundException if file is not found
     */
    public List<RiskScenarioITF> getScenariosFromFile(File scenarioFile) throws FileNotFoundException {
        InputStream is = new FileInputStream(scenarioFile);
        List<RiskScenarioITF> list = new ArrayList<RiskScenarioITF>();
        try {
            RiskScenarioImpl scenario = null;
            // Reads until readScenario returns null; on a read error the scenarios read so far are
            // returned.
            while ((scenario = readScenario(is)) != null) {
                list.add(scenario);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /*
     * Return null at the end of the stream or on a record cut short.
     */
    private RiskScenarioImpl readScenario(InputStream is) throws IOException {
        byte[] raw = MetricReader.readBytes(is, 4);
        if (raw == null) {
            return null;
        }
        // An XDR string is a length, the bytes, then pad bytes up to a multiple of four: length 5
        // reads 5 bytes and skips 3, length 8 skips none.
        int length = XDRUtil.getInteger(raw);
        byte[] asciiPart = MetricReader.readBytes(is, length);
        if (asciiPart == null || MetricReader.readBytes(is, (4 - (length % 4)) % 4) == null) {
            return null;
        }
        String scenarioId = XDRUtil.getStringFromFullText(asciiPart);
        raw = MetricReader.readBytes(is, 4);
        if (raw == null) {
            return null;
        }
        int n = XDRUtil.getInteger(raw);
        // All n floats are read at once, so the stream stays on the next record even when the
        // schema names fewer positions.
        byte[] values = MetricReader.readBytes(is, n < 0 ? -1 : 4 * n);
        if (values == null) {
            return null;
        }
        // Every scenario gets the full attribute set, even when its record carries fewer values.
        RiskScenarioImpl scenario = new RiskScenarioImpl(scenarioId, eads_);
        // Positions beyond n or the schema stay unset; unknown names are read but not stored.
        for (int i = 0; i < n && i < eadByIndex_.length; i++) {
            if (eadByIndex_[i] != null) {
                // Floats are widened to Double, so each value keeps only float precision.
                Double d = Double.valueOf(XDRUtil.getFloat(ByteArrayList.subArray(values, 4 * i, 4 * i + 4)));
                scenario.setExtAttrByEAD((ExtendedAttributeDescriptor<Double>) eadByIndex_[i], d);
            }
        }
        return scenario;
    }
}
