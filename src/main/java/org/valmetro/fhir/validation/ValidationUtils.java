/*
 * Helpers around R4 validation: reading a version tag and the sender application from a message,
 * recognising outcome issues that Validator may drop, and checking a message's set of meta.profile
 * values against the groups allowed for its message type. The allowed groups are read once, when
 * the class loads, from a classpath XML resource. storeMsgProfiles and storeProfileGroups turn
 * them into one trie per message type, held in msgProfileMap. validateProfiles walks that trie
 * with the message's sorted profiles and returns an error OperationOutcome from
 * createErrorOperationOutcome, or null when the set is allowed. Every method is static and shares
 * no state but msgProfileMap.
 */
package org.valmetro.fhir.validation;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.hl7.fhir.r4.elementmodel.Element;
import org.hl7.fhir.r4.elementmodel.JsonParser;
import org.hl7.fhir.r4.elementmodel.ObjectConverter;
import org.hl7.fhir.r4.elementmodel.XmlParser;
import org.hl7.fhir.r4.model.Coding;
import org.hl7.fhir.r4.model.OperationOutcome;
import org.hl7.fhir.r4.utils.ToolingExtensions;
import org.hl7.fhir.r4.validation.ValidationEngine;
import org.hl7.fhir.utilities.TextFile;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ValidationUtils {

    /**
     * Built during class initialization and shared by every validateProfiles call; it is null when
     * the resource cannot be read or parsed, because storeMsgProfiles then returns null.
     */
    private static Map<String, ProfileTree> msgProfileMap = storeMsgProfiles();

    /**
     * Reads the file at source and parses it with the engine's context into an element tree.
     * Returns the code of the first meta.tag whose system is one of the two version systems below,
     * or null when there is no meta or no matching tag.
     */
    public static String getValmetroVersion(String source, ValidationEngine ve) throws Exception {
        byte[] message = TextFile.fileToBytes(source);

        Element res = null;

        // The format comes only from the file extension, and the check is case-sensitive, so a
        // name ending in .JSON reaches the exception.
        if (source.endsWith(".json"))
            res = new JsonParser(ve.getContext()).parse(new ByteArrayInputStream(message));
        else if (source.endsWith(".xml"))
            res = new XmlParser(ve.getContext()).parse(new ByteArrayInputStream(message));
        else
            throw new Exception("Unable to determine FhirFormat from filename extension (must be json or xml): " + source);

        String rv = null;
        Element meta = res.getNamedChild("meta");

        if (meta != null) {
            List<Element> tags = new ArrayList<Element>();
            meta.getNamedChildren("tag", tags);
            if (tags != null) {
                for (Element tag : tags) {
                    Coding coding = ObjectConverter.readAsCoding(tag);
                    // Tags are read in document order and the loop stops at the first match, so a
                    // later matching tag never changes the result.
                    if ("http://valmetro.com/fhir/ValueSet/valmetro-version".equals(coding.getSystem()) ||
                            "https://fhir.infoway-inforoute.ca/CodeSystem/sharedspecificationversion".equals(coding.getSystem())
                    ) {
                        rv = coding.getCode();
                        break;
                    }
                }
            }
        }
        return rv;
    }

    /**
     * Returns true when the issue's detail text is one of a fixed list of messages; Validator
     * removes such issues while its backward-compatibility flag is on. Texts compared with equals
     * must match character for character. matches() must cover the whole text, and each \\d+
     * accepts any entry or recipient index, e.g.
     * Bundle.entry[3].resource.recipient[0].reference.extension.
     */
    public static boolean backwardCompatibilityIssue_r2_0(OperationOutcome.OperationOutcomeIssueComponent issue){
        if (issue.getDetails().getText().startsWith("The Coding references a value set, not a code system ")){
            return true;
        } else if (issue.getDetails().getText().matches("Invalid System URI: .+ - cannot use a value set URI as a system")){
            return true;
        } else if (issue.getDetails().getText().equals("The Coding provided is not in the value set http://valmetro.com/fhir/ValueSet/valmetro-version (http://valmetro.com/fhir/ValueSet/valmetro-version, and a code is required from this value set) "
                + "(error message = Unknown Code MedDialog1.0 in http://valmetro.com/fhir/ValueSet/valmetro-version)")){
            return true;
        } else if (issue.getDetails().getText().equals("The Coding provided is not in the value set http://valmetro.com/fhir/ValueSet/valmetro-version (http://valmetro.com/fhir/ValueSet/valmetro-version, and a code is required from this value set) "
                + "(error message = Unknown Code eRx1.5 in http://valmetro.com/fhir/ValueSet/valmetro-version)")){
            return true;
        } else if (issue.getDetails().getText().equals("The Coding provided is not in the value set http://valmetro.com/fhir/ValueSet/valmetro-version (http://valmetro.com/fhir/ValueSet/valmetro-version, and a code is required from this value set) "
                + "(error message = Unknown Code Common1.5 in http://valmetro.com/fhir/ValueSet/valmetro-version)")){
            return true;
        } else if (issue.getDetails().getText().matches("Profile http://valmetro.com/fhir/StructureDefinition/profile-communication-md, Element 'Bundle.entry\\[\\d+\\].resource.recipient\\[\\d+\\].reference.extension': minimum required = 1, but only found 0")){
            return true;
        } else if (issue.getDetails().getText().matches("Profile http://valmetro.com/fhir/StructureDefinition/profile-communication-md, Element 'Bundle.entry\\[\\d+\\].resource.recipient.reference.extension': minimum required = 1, but only found 0")){
            return true;
        } else if (issue.getDetails().getText().matches("Profile http://valmetro.com/fhir/StructureDefinition/profile-communication-md, Element 'Bundle.entry\\[\\d+\\].resource.sender.reference.extension': minimum required = 1, but only found 0")){
            return true;
        } else if (issue.getDetails().getText().equals("None of the codes provided are in the value set http://valmetro.com/fhir/ValueSet/valmetro-md-communication-category (http://valmetro.com/fhir/ValueSet/valmetro-md-communication-category, and a code from this value set is required) "
                + "(codes = http://valmetro.org/fhir/CodeSystem/valmetro-md-communication-category#general)")){
            return true;
        } else if (issue.getDetails().getText().equals("None of the codes provided are in the value set http://valmetro.com/fhir/ValueSet/valmetro-md-communication-category (http://valmetro.com/fhir/ValueSet/valmetro-md-communication-category, and a code from this value set is required) "
                + "(codes = http://valmetro.org/fhir/CodeSystem/valmetro-md-communication-category#consult)")){
            return true;
        } else if (issue.getDetails().getText().equals("None of the codes provided are in the value set http://valmetro.com/fhir/ValueSet/valmetro-md-communication-category (http://valmetro.com/fhir/ValueSet/valmetro-md-communication-category, and a code from this value set is required) "
                + "(codes = http://valmetro.org/fhir/CodeSystem/valmetro-md-communication-category#referral)")){
            return true;
        } else if (issue.getDetails().getText().equals("None of the codes provided are in the value set http://valmetro.com/fhir/ValueSet/valmetro-organization-type (http://valmetro.com/fhir/ValueSet/valmetro-organization-type, and a code from this value set is required) "
                + "(codes = http://valmetro.com/fhir/ValueSet/valmetro-organization-type#PROFF)")){
            return true;
        } else if (issue.getDetails().getText().equals("None of the codes provided are in the value set http://valmetro.com/fhir/ValueSet/valmetro-organization-type (http://valmetro.com/fhir/ValueSet/valmetro-organization-type, and a code from this value set is required) "
                + "(codes = http://valmetro.com/fhir/ValueSet/valmetro-organization-type#OUTPHARM)")){
            return true;
        } else if (issue.getDetails().getText().startsWith("Bundled or contained reference not found within the bundle/resource")){
            return true;
        }
        return false;
    }

    /**
     * True for any issue whose detail text starts with the value-set coding message, whatever
     * value set or codes follow.
     */
    public static boolean codingOperationOutcomeIssue(OperationOutcome.OperationOutcomeIssueComponent issue) {
        return issue.getDetails().getText().startsWith(
                "None of the codes provided are in the value set");
    }

    /**
     * Parses sourceMsg as XML and takes the first bundle entry whose resource is a MessageHeader,
     * then that header's first source child. Joins the source's name, software and version values
     * with single spaces. A part that is not found is appended as the text null, so a source with
     * no software gives e.g. 'App null 2.1', and a message with no header gives 'null null null'.
     */
    public static String getSenderApplication(String sourceMsg, ValidationEngine ve) throws Exception {
        byte[] message = sourceMsg.getBytes(StandardCharsets.UTF_8);

        Element res = new XmlParser(ve.getContext()).parse(new ByteArrayInputStream(message));

        Element messageHeader = null;
        List<Element> entries = new ArrayList<Element>();
        res.getNamedChildren("entry", entries);
        if (entries != null && entries.size() > 0) {
            for (Element entry : entries) {
                Element resource = entry.getNamedChild("resource");
                if (resource.getType().equals("MessageHeader")) {
                    messageHeader = resource;
                    break;
                }
            }
        }

        Element source = null;
        if (messageHeader != null) {
            // Only the first child named source is used.
            for (Element headerChild : messageHeader.getChildren()) {
                if (headerChild.getName().equals("source")) {
                    source = headerChild;
                    break;
                }
            }
        }

        String name = null;
        String software = null;
        String version = null;

        if (source != null) {
            // There is no break here, so when a child name repeats, the last value wins.
            for (Element sourceChild : source.getChildren()) {
                if (sourceChild.getName().equals("name")) {
                    name = sourceChild.getValue();
                } else if (sourceChild.getName().equals("software")) {
                    software = sourceChild.getValue();
                } else if (sourceChild.getName().equals("version")) {
                    version = sourceChild.getValue();
                }
            }
        }

        StringBuffer rv = new StringBuffer();
        rv.append(name).append(" ");
        rv.append(software).append(" ");
        rv.append(version);

        return rv.toString();
    }

    /**
     * Checks the set of meta.profile values on the message root against the groups allowed for
     * messageType. Returns null when the sorted set follows a trie path to a group end; otherwise
     * returns an error outcome naming sourceFile. An unknown messageType gives a null start node,
     * so each profile yields the 'missed or invalid' error, and a message with no profiles returns
     * null.
     */
    public static OperationOutcome validateProfiles(String message, String messageType, String sourceFile) throws Exception {
        OperationOutcome rv = null;

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document doc = null;
        XPath xpath = XPathFactory.newInstance().newXPath();
        // Sorted and deduplicated, so the profiles are visited in the order storeProfileGroups
        // used to build the trie, and a repeated profile counts once.
        TreeSet<String> profiles = new TreeSet<String>();

        XPathExpression expr = xpath.compile("/*/*[lower-case(local-name())='meta']/*[lower-case(local-name())='profile']");
        // Must be set before newDocumentBuilder, because the builder takes the factory's settings
        // when it is created; namespace awareness also gives getLocalName a value below.
        factory.setNamespaceAware(true);
        // incoming messages must not declare a DOCTYPE (blocks external entities)
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        doc = builder.parse(new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8)));

        NodeList profileNodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
        for (int profileIdx = 0; profileIdx < profileNodes.getLength(); profileIdx++) {
            Node profileNode = profileNodes.item(profileIdx);
            if (profileNode.getNodeType() == Node.ELEMENT_NODE) {
                org.w3c.dom.Element profileElement = (org.w3c.dom.Element) profileNode;
                if (profileElement.getLocalName().equals("profile")) {
                    profiles.add(profileElement.getAttribute("value"));
                }
            }
        }

        // Walks down one trie level per sorted profile. A profile with no child node sets the
        // error but does not move, so later profiles are tried from the same node. With groups {A}
        // and {A,B}: profiles {A,B} reach B, a group end, and pass; {A,C} fails at C and stays on
        // A; {B} fails at the root, which is never a group end, so the check below replaces the
        // error with the 'missed' one.
        ProfileTree nextProfile = msgProfileMap.get(messageType);
        for (String profile : profiles) {
            if (nextProfile != null && nextProfile.containsKey(profile)) {
                nextProfile = nextProfile.get(profile);
            }
            else {
                // Each failing profile builds a fresh outcome, so only the last failure is
                // returned.
                rv = createErrorOperationOutcome("Bundle.meta.profile element missed or invalid for message version " + messageType, sourceFile);
            }
        }

        // A non-empty node where no group ends means the set stopped partway down a path. With
        // groups {A} and {A,B}, node A ends group {A}, so A alone passes.
        if (nextProfile != null && !nextProfile.groupEnd && !nextProfile.isEmpty()) {
            // A known type whose message has no profiles also lands here, because the root is
            // never marked as a group end.
            rv = createErrorOperationOutcome("Bundle.meta.profile element missed for message version " + messageType, sourceFile);
        }

        return rv;
    }

    /**
     * Node of a trie keyed by profile URL; each node is reached by the sorted profiles of a group.
     * groupEnd marks the node where a valid set ends.
     */
    private static class ProfileTree implements Map<String, ProfileTree> {
        /**
         * Children keyed by the next profile URL in sorted order; each Map method below delegates
         * to this map.
         */
        Map<String, ProfileTree> sortedProfiles = new HashMap<String, ProfileTree>();
        /**
         * Set only by storeProfileGroups and never on the root; a marked node may still have
         * children for longer groups.
         */
        boolean groupEnd = false;

        public int size() {
            return sortedProfiles.size();
        }

        public boolean isEmpty() {
            return sortedProfiles.isEmpty();
        }

        public boolean containsKey(Object key) {
            return sortedProfiles.containsKey(key);
        }

        public boolean containsValue(Object value) {
            return sortedProfiles.containsValue(value);
        }

        /**
         * Returns null for an unknown profile; validateProfiles calls containsKey first.
         */
        public ProfileTree get(Object key) {
            return sortedProfiles.get(key);
        }

        public ProfileTree put(String key, ProfileTree value) {
            return sortedProfiles.put(key, value);
        }

        public ProfileTree remove(Object key) {
            return sortedProfiles.remove(key);
        }

        public void putAll(Map<? extends String, ? extends ProfileTree> m) {
            sortedProfiles.putAll(m);
        }

        public void clear() {
            sortedProfiles.clear();
        }

        public Set<String> keySet() {
            return sortedProfiles.keySet();
        }

        public Collection<ProfileTree> values() {
            return sortedProfiles.values();
        }

        public Set<Map.Entry<String, ProfileTree>> entrySet() {
            return sortedProfiles.entrySet();
        }
    }

    /**
     * Parses the classpath resource and maps the messageType attribute of each ProfilesList
     * element, found at any depth, to a trie built from its groups. A later ProfilesList with the
     * same messageType replaces the earlier one. Any failure, including a missing resource, prints
     * the stack trace and returns null instead of a partial map.
     */
    private static Map<String, ProfileTree> storeMsgProfiles() {
        Map<String, ProfileTree> validMsgProfiles = new HashMap<String, ProfileTree>();

        InputStream in = ValidationUtils.class.getClassLoader().getResourceAsStream("org/valmetro/fhir/validation/ValidProfiles.xml");
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder;
        Document doc;

        try {
            dBuilder = dbFactory.newDocumentBuilder();
            doc = dBuilder.parse(in);

            NodeList profilesLists = doc.getElementsByTagName("ProfilesList");
            for (int profilesListsIdx = 0; profilesListsIdx < profilesLists.getLength(); profilesListsIdx++) {
                Node profilesList = profilesLists.item(profilesListsIdx);
                if (profilesList.getNodeType() == Node.ELEMENT_NODE) {
                    org.w3c.dom.Element messageTypeElement = (org.w3c.dom.Element) profilesList;
                    validMsgProfiles.put(messageTypeElement.getAttribute("messageType"), storeProfileGroups(profilesList));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return validMsgProfiles;
    }

    /**
     * Builds the trie for one message type from the ProfilesList's child nodes. Each child is read
     * as one group, and each element child of a group gives a profile URL through its value
     * attribute; the element names of groups and profiles are not checked. Duplicates within a
     * group collapse in the TreeSet, so {A, A, B} is stored like {A, B}.
     */
    private static ProfileTree storeProfileGroups(Node message) {
        ProfileTree validProfiles = new ProfileTree();
        NodeList groupings = message.getChildNodes();

        for (int groupingIdx = 0; groupingIdx < groupings.getLength(); groupingIdx++) {
            Node grouping = groupings.item(groupingIdx);
            NodeList profileNodes = grouping.getChildNodes();
            TreeSet<String> profileSet = new TreeSet<String>();
            for (int profileIdx = 0; profileIdx < profileNodes.getLength(); profileIdx++) {
                Node profileNode = profileNodes.item(profileIdx);
                if (profileNode.getNodeType() == Node.ELEMENT_NODE) {
                    org.w3c.dom.Element profileElement = (org.w3c.dom.Element) profileNode;
                    String profile = profileElement.getAttribute("value");
                    profileSet.add(profile);
                }
            }

            ProfileTree nextProfile = validProfiles;
            // Inserts the group as a path: group {B, A} becomes root→A→B, and B is marked as a group
            // end. Groups sharing a leading profile share its node.
            while (profileSet.size() > 0) {
                // pollFirst removes and returns the smallest URL, ending the loop once every
                // profile of the group is placed.
                String profile = profileSet.pollFirst();
                if (nextProfile.containsKey(profile)) {
                    nextProfile = nextProfile.get(profile);
                }
                else {
                    nextProfile.put(profile, new ProfileTree());
                    nextProfile = nextProfile.get(profile);
                }
            }
            // A group with no profile, such as a whitespace node, marks nothing.
            if (nextProfile != validProfiles)
                nextProfile.groupEnd = true;
        }
        return validProfiles;
    }

    /**
     * Builds an outcome with a single ERROR issue of type INVALID, carrying message as its detail
     * text and an empty location entry; the file extension is added only when sourceFile is
     * non-null.
     */
    private static OperationOutcome createErrorOperationOutcome(String message, String sourceFile) {
        OperationOutcome oo = new OperationOutcome();
        OperationOutcome.OperationOutcomeIssueComponent issue = oo.addIssue();
        issue.setSeverity(OperationOutcome.IssueSeverity.ERROR);
        issue.getDetails().setText(message);
        issue.setCode(OperationOutcome.IssueType.INVALID);
        issue.addLocationElement();

        if (sourceFile != null) {
            ToolingExtensions.addStringExtension(oo, "http://hl7.org/fhir/StructureDefinition/operationoutcome-file", sourceFile);
        }

        return oo;
    }
}
