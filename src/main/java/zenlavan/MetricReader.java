package zenlavan;

import com.ib.jolt.ref.contract.Contract;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import calvarel.Directory;

import jalvatra.api.ExtendedAttributeDescriptor;
import jalvatra.api.RiskMeasureDescriptors;
import jalvatra.api.RiskMeasureITF;
import jalvatra.api.ScenarioRiskMeasureDescriptors;

/**
* This class is responsible (fully configured) of parsing of risk metrics sent
* in binary format. To do this:
* <ul>
* <li> Define an XML schema that describes the expected values for the different possible asset type</li>
* <li> Use this schema at instantiation of this class</li>
* </ul>
* The XML should send contains the following key (AssetTypre.name()) for a given List (';' separated) of ExtendedAttributeDescriptor.nameS
* (ultUndPrice, price, ...) example:
* <code>
 *<entry key="CSH">PRICE</entry>
 * <entry key="FUT">PRICE;ULT_UND_PRICE</entry>
 * <entry key="OPT">PRICE;ULT_UND_PRICE;BID;TIME_TILL_EXPIRY;IMP_VOLATILITY</entry>
 * <entry key="STK">PRICE</entry>
 * </code>
 */
public class MetricReader {

    /**
     * Keyed by AssetType name; each inner map gives, for a descriptor, its position in the
     * schema's ';' list, which is the row index into the BinaryString values.
     */
    private HashMap<String, HashMap<ExtendedAttributeDescriptor, Integer>> indexForEadForAssetType = null;

    /**
     * Constructor using schema file as a parameter.
     * @param schemaFile is the {@link File} containing the schema
     * @throws InvalidPropertiesFormatException if a malformation is detected.
     * @throws IOException if file loading error occurs
     */
    public MetricReader(File schemaFile) 
    throws InvalidPropertiesFormatException, IOException {
        this(new FileInputStream(schemaFile));
    }

    /**
     * Constructor using a resource as parameter.
     * @param schemaContent is the {@link InputStream} to be read for the schema.
     * @throws InvalidPropertiesFormatException if a malformation is detected in the properties
     * @throws IOException if a loading error occurs
     */
    public MetricReader(InputStream schemaContent) 
    throws InvalidPropertiesFormatException, IOException {
        Properties schema = new Properties();
        // The stream is closed here even though the caller opened it, also when loadFromXML
        // throws.
        try {
            schema.loadFromXML(schemaContent);
        } finally {
            schemaContent.close();
        }
        init(schema);
    }

    /**
     * Constructor using the schema as a string parameter.
     * @param schemaContent is the {@link String} representing the schema.
     * @throws InvalidPropertiesFormatException if a malformation is detected.
     * @throws IOException if a reading problem occurs.
     */
    public MetricReader(String schemaContent) 
    throws InvalidPropertiesFormatException, IOException {
        // getBytes uses the platform default charset, so non-ASCII schema text depends on the JVM
        // encoding.
        this(new ByteArrayInputStream(schemaContent.getBytes()));
    }

    /**
     * Constructor using a Property as the schema structure.
     * @param schema
     * @throws InvalidPropertiesFormatException if a malformation is detected.
     */
    public MetricReader(Properties schema) throws InvalidPropertiesFormatException {
        init(schema);
    }

    /**
     * Initialize the reader with the provided <code>schema</code>.
     * @param schema
     * @throws InvalidPropertiesFormatException if a malformation is detected.
     */
    private void init(Properties schema) throws InvalidPropertiesFormatException {
        // contains the provider metrics
        HashMap<String, ExtendedAttributeDescriptor> eadMap = new HashMap<String, ExtendedAttributeDescriptor>();

        // Retrieve all leafExtAttrs ids
        Field[] fields = RiskMeasureDescriptors.class.getDeclaredFields();
        // Descriptors from both classes share one map keyed by name; a name present in both ends
        // up with the ScenarioRiskMeasureDescriptors instance, which is filled second.
        fillEadMap(eadMap, fields);

        // Retrieve all leafExtAttrs ids
        fields = ScenarioRiskMeasureDescriptors.class.getDeclaredFields();
        fillEadMap(eadMap, fields);

        HashMap<ExtendedAttributeDescriptor, Integer> indexMap = null;
        indexForEadForAssetType = new HashMap<String, HashMap<ExtendedAttributeDescriptor,Integer>>();
        int m = Contract.AssetType.values().length;
        ExtendedAttributeDescriptor ead = null;
        String value = null;
        String[] attribs = null;
        for (int i = 0; i < m; i++) {
            String key = Contract.AssetType.values()[i].name();
            value= schema.getProperty(key);
            // An asset type missing from the schema falls back to PRICE alone at index 0.
            if (value == null) {
                attribs = new String[]{"PRICE"};
            } else {
                attribs = value.split(";");
            }
            indexMap = new HashMap<ExtendedAttributeDescriptor, Integer>();
            for (int pos = 0; pos < attribs.length; pos++) {
                ead = eadMap.get(attribs[pos].trim());
                // Unknown names are skipped but still use up their position, so "PRICE;FOO;BID"
                // maps BID to index 2, matching its row in the stream.
                if (ead == null) {
                    continue;
                }
                indexMap.put(ead, new Integer(pos));
            }
            indexForEadForAssetType.put(key, indexMap);
        }
    }

    static void fillEadMap(HashMap<String, ExtendedAttributeDescriptor> eadMap, Field[] fields) 
    throws InvalidPropertiesFormatException {
        int m = fields.length;
        ExtendedAttributeDescriptor ead = null;
        for (int i = 0; i < m; i++) {
            ead = null;
            try {
                if (! fields[i].getType().equals(ExtendedAttributeDescriptor.class)) {
                    continue;
                }
                // get(null) reads a static field; an instance field throws and is reported as a
                // malformed schema.
                ead = (ExtendedAttributeDescriptor)fields[i].get(null);
            } catch(IllegalArgumentException ex) {
                throw new InvalidPropertiesFormatException(ex.getMessage());
            } catch(IllegalAccessException ex) {
                throw new InvalidPropertiesFormatException(ex.getMessage());
            }
            if (ead == null) {
                continue;
            }
            eadMap.put(ead.getName(), ead);
        }
    }

    private BinaryString readBinaryString(InputStream is) {
        byte[] raw = null;
        try {
            // Read the assetType length
            raw = readBytes(is, 4);
            if (raw == null) {
                return null;
            }
            int length = XDRUtil.getInteger(raw);
            // Read the assetType string
            byte[] asciiPart = readBytes(is, length);
            if (asciiPart == null) {
                return null;
            }
            String assetType = XDRUtil.getStringFromFullText(asciiPart);
            // Read the padding
            // Each field is read whole, however few bytes a read returns; only end of stream
            // stops the parse.
            asciiPart = readBytes(is, (4 - (length %4)) % 4);
            if (asciiPart == null) {
                return null;
            }
            // Read the number of risk measures type
            raw = readBytes(is, 4);
            if (raw == null) {
                return null;
            }
            int numRiskMeasureType = XDRUtil.getInteger(raw);
            // Read the risk measure length
            raw = readBytes(is, 4);
            if (raw == null) {
                return null;
            }
            int riskMeasureLength = XDRUtil.getInteger(raw);
            if (numRiskMeasureType < 0 || riskMeasureLength < 0) {
                return null;
            }
            // Computed in long so that large counts cannot overflow before the bound check; each
            // value is a 4-byte float.
            long valuesLength = (long) numRiskMeasureType * riskMeasureLength * 4L;
            if (valuesLength > Integer.MAX_VALUE) {
                return null;
            }
            // Read the risk measure values before sizing the result
            byte[] values = readBytes(is, (int) valuesLength);
            if (values == null) {
                return null;
            }
            BinaryString binaryString = new BinaryString(assetType, 
                    numRiskMeasureType, riskMeasureLength);
            int offset = 0;
            for (int mt = 0; mt < numRiskMeasureType; mt++) {
                for(int ml = 0; ml < riskMeasureLength; ml++) {
                    // Values arrive measure type first, then position, so value (mt, ml) sits at
                    // offset (mt*riskMeasureLength+ml)*4.
                    binaryString.setValue(mt, ml,
                            XDRUtil.getFloat(ByteArrayList.subArray(values, offset, offset + 4)));
                    offset += 4;
                }
            }
            return binaryString;
        } catch (IOException e) {
            e.printStackTrace();
        } catch(Exception exception) {
            // Catch all exception to be safe
            exception.printStackTrace();
        }
        // Return null here in case of trouble.
        // This will produce an exit condition.
        return null;
    }

    static byte[] readBytes(InputStream is, int length) throws IOException {
        if (length < 0) {
            return null;
        }
        // Capacity starts at most 512 so a large declared length does not allocate before the
        // bytes are read.
        ByteArrayList buffer = new ByteArrayList(Math.min(length, 512));
        byte[] chunk = new byte[Math.min(length, 4096)];
        while (buffer.getSize() < length) {
            // Never asks for more than what remains, so the stream is not read past this field.
            int ret = is.read(chunk, 0, Math.min(chunk.length, length - buffer.getSize()));
            if (ret == -1) {
                return null;
            }
            buffer.add(chunk, ret);
        }
        // The trim makes the backing array exactly length bytes, so it can be returned as the
        // result.
        buffer.trimToSize();
        return buffer.getBackArray();
    }

    /**
     * Get the data from stream.
     * @param is
     * @return <b>List<BinaryString></b>
     */
    private List<BinaryString> getBinaryStringFromStream(InputStream is) {
        List<BinaryString> list = new ArrayList<BinaryString>();
        BinaryString binaryString = null;
        // Reading stops at the first null, whether from end of stream or from a bad record.
        while ((binaryString = readBinaryString(is)) != null) {
            list.add(binaryString);
        }
        try {
            // The stream is closed here, including streams the public callers passed in.
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Get the binary encoded risk metrics from file to an array of <code>RiskMeasureITF.class</code> list.
     * @param riskmetricFile
     * @return <b>List<jalvatra.api.RiskMeasureITF[]></b> the binary encoded stream.
     * @throws FileNotFoundException if file is not found
     */
    public List<RiskMeasureITF[]> getRiskMeasuresFromFile(File riskmetricFile) throws FileNotFoundException {
        return getRiskMeasuresFromStream(new FileInputStream(riskmetricFile));
    }

    /**
     * Get the binary encoded risk metrics from stream to an array of <code>RiskMeasureITF.class</code> list.
     * @param is
     * @return <b>List<jalvatra.api.RiskMeasureITF[]></b> the binary encoded stream.
     */
    public List<RiskMeasureITF[]> getRiskMeasuresFromStream(InputStream is) {
        List<BinaryString> binaryStrings = getBinaryStringFromStream(is);
        List<RiskMeasureITF[]> riskMeasureList = new ArrayList<RiskMeasureITF[]>();
        Iterator<BinaryString> it = binaryStrings.iterator();
        BinaryString bs = null;
        RiskMeasureITF[] measures = null;
        while(it.hasNext()) {
            bs = it.next();
            measures = getRiskMeasuresFromBinaryString(bs);
            if (measures == null) {
                continue;
            }
            riskMeasureList.add(measures);
        }
        return riskMeasureList;
    }

    /*
     * Return null in case the asset type is not supported.
     */
    private RiskMeasureITF[] getRiskMeasuresFromBinaryString(BinaryString bs) {
        HashMap<ExtendedAttributeDescriptor, Integer> indexMap = indexForEadForAssetType.get(bs.getAssetType());
        if (indexMap == null) {
            Directory.getInstance().getIaAdapter().logMessage("PARSE ERROR: Not supported Asset Type: "+bs.getAssetType());
            return null;
        }
        RiskMeasureImpl[] measures = new RiskMeasureImpl[bs.getRiskMeasureLength()];
        // Key order of a HashMap is unspecified; each descriptor carries its own index, so order
        // does not matter.
        ExtendedAttributeDescriptor[] eads = new ExtendedAttributeDescriptor[indexMap.size()];
        eads = indexMap.keySet().toArray(eads);
        int index;
        Double d;
        // Every measure gets the same descriptor set chosen by asset type; the OPT and FUT names
        // are compared literally.
        for (int i = 0; i < measures.length; i++) {
            if(bs.getAssetType().equals("OPT")) {
                measures[i] = new RiskMeasureImpl(ScenarioRiskMeasureDescriptors.GLOBAL_OPT_EAD);
            } else if(bs.getAssetType().equals("FUT")) {
                measures[i] = new RiskMeasureImpl(ScenarioRiskMeasureDescriptors.GLOBAL_FUT_EAD);
            }else{
                measures[i] = new RiskMeasureImpl(ScenarioRiskMeasureDescriptors.GLOBAL_ULTUND_EAD);
            }
        }
        for (int k = 0; k < eads.length; k++) {
            // index is the schema position and i the position within the record; an index at or
            // beyond numRiskMeasureType depends on BinaryString bounds.
            index = indexMap.get(eads[k]);
            for (int i = 0; i < measures.length; i++) {
                d = new Double(bs.getValue(index, i));
                measures[i].setExtAttrByEAD(eads[k], d);
            }
        }
        return measures;
    }
}
