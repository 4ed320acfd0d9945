/*
 * Keeps the whitelist settings in one XML file at a fixed path under external storage: allowed
 * group and contact names inside a "list" element, and a "settings" element holding a useTimeTable
 * flag and a list of time windows. The constructor builds the path, makes sure folder and file
 * exist, and only then loads every part into fields. Each reader parses the whole file again with
 * a DOM parser and on failure records the exception message in lastErrorMessage and falls back to
 * an empty list, false, or the previous value. save streams the given data with XmlSerializer,
 * overwriting the file in the same layout the readers expect.
 */
package de.selletro.callblocker;

import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class XmlDataStorage {
    private String xmlFolder;
    private String xmlFileName;
    /**
     * Folder plus file name; the one path every reader parses.
     */
    private String completeFileName;
    /**
     * Starts empty; each failing step overwrites it and success does not clear it.
     */
    private String lastErrorMessage;
    /**
     * Stays null until loaded or set; the getters substitute an empty list.
     */
    private List<String> groups;
    private List<String> singleContacts;
    private List<TimeTableData> listTimeTableData;
    private final File dir;
    /**
     * Defaults to false and is set by loadUseTimeTable.
     */
    private boolean useTimeTable;

    /**
     * Target of both checkPath and save.
     */
    File file;

    /**
     * The file is parsed once per reader; groups and contacts fall back to empty lists, the flag
     * to false, and the time table keeps its previous value when parsing fails.
     */
    public void load() {
        setGroups(getList(XmlDataType.WHITE_GROUP));
        setSingleContacts(getList(XmlDataType.WHITE_CONTACT));

        /*
         * Load Timetable data
         */
        loadUseTimeTable();
        loadTimeTable();
    }

    /**
     * If checkPath fails, load is skipped and all data fields stay null, so the getters return
     * empty lists and the flag is false.
     */
    public XmlDataStorage() {

        this.setLastErrorMessage("");
        this.setXmlFolder(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CallBlocker/");

        this.setXmlFileName("CallBlocker.xml");
        // Simple concatenation, so this relies on the folder string ending with "/".
        this.setCompleteFileName(this.getXmlFolder() + this.getXmlFileName());

        this.dir = new File(this.getXmlFolder());
        this.file = new File(this.getCompleteFileName());

        if (this.checkPath()) {
            load();
        }
    }

    public List<String> getGroups() {
        // Lazily creates an empty list so callers never get null from this getter.
        if (this.groups == null) {
            this.groups = new ArrayList<>();
        }

        return this.groups;
    }

    public void setGroups(List<String> data) {
        // Stores the reference as given; null is allowed and replaced by the getter on next read.
        this.groups = data;
    }

    public List<String> getSingleContacts() {
        if (this.singleContacts == null) {
            this.singleContacts = new ArrayList<>();
        }

        return this.singleContacts;
    }

    public void setSingleContacts(List<String> data) {
        this.singleContacts = data;
    }

    public List<TimeTableData> getTimeTable() {
        if (this.listTimeTableData == null) {
            this.listTimeTableData = new ArrayList<>();
        }

        return this.listTimeTableData;
    }

    public void setTimeTable(List<TimeTableData> data) {
        this.listTimeTableData = data;
    }

    public boolean isUseTimeTable() {
        return this.useTimeTable;
    }

    public void setUseTimeTable(boolean data) {
        this.useTimeTable = data;
    }

    private void setLastErrorMessage(String lastErrorMessage) {
        this.lastErrorMessage = lastErrorMessage;
    }

    public String getLastErrorMessage() {
        return this.lastErrorMessage;
    }

    private void setXmlFolder(String xmlFolder) {
        this.xmlFolder = xmlFolder;
    }

    private String getXmlFolder() {
        return this.xmlFolder;
    }

    private void setXmlFileName(String xmlFileName) {
        this.xmlFileName = xmlFileName;
    }

    private String getXmlFileName() {
        return this.xmlFileName;
    }

    private void setCompleteFileName(String completeFileName) {
        this.completeFileName = completeFileName;
    }

    private String getCompleteFileName() {
        return this.completeFileName;
    }

    /**
     * Returns true when the file exists or could be created here. With folder and file present it
     * returns at once; with only the file missing it tries to create it; with the folder missing
     * it creates the folder and then the file. If mkdir fails, file existence is checked once more
     * before a last creation attempt. A newly created file is empty, so the readers then hit a
     * parse error and use their fallbacks.
     */
    private boolean checkPath() {
        if (this.dir.exists()) {
            if (this.file.exists()) {
                // folder and file exists
                return true;
            } else {
                Log.d("CallBlocker", "file does not exists: " + this.getCompleteFileName());

                return createFile();
            }
        }
        Log.d("CallBlocker", "folder does not exists: " + this.getXmlFolder());

        if (createFolder()) {
            return createFile();
        }

        if (!this.file.exists()) {
            return createFile();
        }

        return true;
    }

    private boolean createFolder() {

        // mkdir creates only the last path level, so the external storage root must already exist.
        if (this.dir.mkdir()) {
            return true;
        } else {
            Log.e("CallBlocker", "Can't create folder: " + this.getXmlFolder());
            this.setLastErrorMessage(" Can't create folder");
        }

        return false;
    }

    private boolean createFile() {

        try {
            // createNewFile returns false when the file already exists, which makes this method
            // return false as well; an IOException's message is kept in lastErrorMessage.
            if (this.file.createNewFile()) {
                Log.i("CallBlocker", "saving disabled at the moment");
                return true;
            }
        } catch (IOException exception) {
            this.setLastErrorMessage(exception.getMessage());
        }


        return false;
    }

    /**
     * Selects which child tag getList collects under each "list" element.
     */
    public enum XmlDataType {
        WHITE_GROUP,
        WHITE_CONTACT,
        WHITE_NUMBER
    }

    /**
     * Collects the text of every matching tag inside each "list" element, in document order, so
     * with two list elements the results are concatenated. getElementsByTagName searches all
     * descendants, not only direct children. On a parser or read error the empty list is returned
     * and lastErrorMessage is set.
     */
    public List<String> getList(XmlDataType xmlDataType) {
        List<String> list = new ArrayList<>();
        Document document;

        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder;
        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException exception) {
            this.setLastErrorMessage(exception.getMessage());
            Log.e("CallBlocker", "getList ParserConfigurationException:" + exception.getMessage());

            return list;
        }

        try {
            document = documentBuilder.parse(new File(this.getCompleteFileName()));
        } catch (SAXException exception) {
            this.setLastErrorMessage(exception.getMessage());
            Log.e("CallBlocker", "getList SAXException:" + exception.getMessage());

            return list;
        } catch (IOException exception) {
            this.setLastErrorMessage(exception.getMessage());
            Log.e("CallBlocker", "getList IOException:" + exception.getMessage());

            return list;
        }

        NodeList nodeListWhiteList = document.getElementsByTagName("list");
        NodeList nodeListSpecificData;
        Element element;

        for (int i = 0; i < nodeListWhiteList.getLength(); i++) {
            element = (Element) nodeListWhiteList.item(i);
            if (element != null) {
                switch (xmlDataType) {
                    case WHITE_GROUP:
                        nodeListSpecificData = element.getElementsByTagName("group");
                        break;

                    case WHITE_CONTACT:
                        nodeListSpecificData = element.getElementsByTagName("contact");
                        break;

                    case WHITE_NUMBER:
                        nodeListSpecificData = element.getElementsByTagName("number");
                        break;

                    default:
                        return list;
                }

                for (int j = 0; j < nodeListSpecificData.getLength(); j++) {
                    // Text content of the element, e.g. a group element with the text Family adds
                    // "Family".
                    list.add(nodeListSpecificData.item(j).getTextContent());
                }
            } else {
                // no list data found in xml file
                Log.i("CallBlocker", "no list data found in xml file");
                break;
            }
        }

        return list;
    }

    /**
     * Reads the first useTimeTable element inside the first settings element. The flag becomes
     * true only when its text equals "true" exactly, so "True" or " true" give false; every
     * failure path sets false.
     */
    public void loadUseTimeTable() {

        Document document;
        NodeList nodeList;
        Element element;

        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder;

        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException exception) {
            this.setLastErrorMessage(exception.getMessage());
            Log.e("CallBlocker", "getUseTimeTable ParserConfigurationException: " + exception.getMessage());
            this.setUseTimeTable(false);

            return;
        }

        try {
            document = documentBuilder.parse(new File(this.getCompleteFileName()));
        } catch (SAXException exception) {
            this.setLastErrorMessage(exception.getMessage());
            Log.e("CallBlocker", "getUseTimeTable SAXException: " + exception.getMessage());
            this.setUseTimeTable(false);

            return;
        } catch (IOException exception) {
            this.setLastErrorMessage(exception.getMessage());
            Log.e("CallBlocker", "getUseTimeTable IOException: " + exception.getMessage());
            this.setUseTimeTable(false);

            return;
        }

        // Only the first settings element is looked at.
        element = (Element) document.getElementsByTagName("settings").item(0);
        if (element == null) {
            this.setUseTimeTable(false);

            return;
        }

        nodeList = element.getElementsByTagName("useTimeTable");
        if (nodeList.item(0) == null) {
            this.setUseTimeTable(false);

            return;
        }

        this.setUseTimeTable(nodeList.item(0).getTextContent().compareTo("true") == 0);
    }

    /**
     * Builds time windows from settings/times/time elements. Each time element needs start, end
     * and weekDayNo children; one missing any of them is logged and skipped. On a parse error or a
     * missing settings or times element the method returns without calling setTimeTable, so the
     * previous list stays.
     */
    private void loadTimeTable() {
        List<TimeTableData> list = new ArrayList<>();
        Document document;
        NodeList timeNodeList;
        NodeList startTimeList;
        NodeList endTimeList;
        NodeList weekDayList;

        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder;

        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException exception) {
            this.setLastErrorMessage(exception.getMessage());
            Log.e("CallBlocker", "getTimeTable ParserConfigurationException:" + exception.getMessage());

            return;
        }

        try {
            document = documentBuilder.parse(new File(this.getCompleteFileName()));
        } catch (SAXException exception) {
            this.setLastErrorMessage(exception.getMessage());
            Log.e("CallBlocker", "getTimeTable SAXException:" + exception.getMessage());

            return;
        } catch (IOException exception) {
            this.setLastErrorMessage(exception.getMessage());
            Log.e("CallBlocker", "getTimeTable IOException:" + exception.getMessage());

            return;
        }

        Element settingElement, timesElement, timeElement;

        settingElement = (Element) document.getElementsByTagName("settings").item(0);
        if (settingElement != null) {
            timesElement = (Element) settingElement.getElementsByTagName("times").item(0);
            if (timesElement != null) {
                timeNodeList = timesElement.getElementsByTagName("time");

                for (int i = 0; i < timeNodeList.getLength(); i++) {
                    timeElement = (Element) timeNodeList.item(i);

                    startTimeList = timeElement.getElementsByTagName("start");
                    endTimeList = timeElement.getElementsByTagName("end");
                    weekDayList = timeElement.getElementsByTagName("weekDayNo");

                    if (startTimeList.item(0) == null) {
                        // no start time found
                        Log.d("CallBlocker", "timeElement has no valid data - startTime = NULL");
                        continue;
                    }
                    if (endTimeList.item(0) == null) {
                        // no end time found
                        Log.d("CallBlocker", "timeElement has no valid data - endTime = NULL");
                        continue;
                    }
                    if (weekDayList.item(0) == null) {
                        // no week day found
                        Log.d("CallBlocker", "timeElement has no valid data - weekDay = NULL");
                        continue;
                    }

                    // start and end are kept as raw strings. weekDayNo goes through
                    // Integer.parseInt, so non-numeric text throws NumberFormatException, which
                    // nothing in this method catches and which therefore leaves load and the
                    // constructor.
                    list.add(new TimeTableData(Integer.parseInt(weekDayList.item(0).getTextContent()), startTimeList.item(0).getTextContent(), endTimeList.item(0).getTextContent()));
                }
            } else {
                // timesElement == null
                Log.d("CallBlocker", "timesElement has no valid data - timesElement = NULL");
                return;
            }
        } else {
            // settingElement has no valid data
            Log.d("CallBlocker", "settingElement has no valid data");
            return;
        }

        // The field is replaced only after all time elements were read.
        this.setTimeTable(list);
    }

    // Save functions

    public boolean save() {

        // Writes the cached state; the getters turn null fields into empty lists.
        return this.save(this.getGroups(), this.getSingleContacts(), this.isUseTimeTable(), this.getTimeTable());
    }

    /**
     * Writes root, then settings with useTimeTable and a times element, then list with group and
     * contact elements, matching what getList, loadUseTimeTable and loadTimeTable read. groupList
     * and listTimeTableData must be non-null because their size is read; contactList may be null.
     */
    public boolean save(List<String> groupList, List<String> contactList, boolean useTimeTable, List<TimeTableData> listTimeTableData) {

        int i;
        Log.d("CallBlocker", "started save function");

        XmlSerializer serializer = Xml.newSerializer();
        FileOutputStream fileOutputStream;

        try {
            // Opening the stream truncates the existing file, so if writing fails later the file
            // holds only what was written up to that point.
            fileOutputStream = new FileOutputStream(file);
        } catch (FileNotFoundException exception) {
            Log.e("CallBlocker", "save FileNotFoundException: " + exception.getMessage());

            return false;
        }

        try {
            serializer.setOutput(fileOutputStream, "UTF-8");

            // Encoding comes from setOutput; true marks the document as standalone.
            serializer.startDocument(null, true);

            serializer.startTag(null, "root");

            serializer.startTag(null, "settings");

            serializer.startTag(null, "useTimeTable");
            // String.valueOf gives "true" or "false", the form loadUseTimeTable compares against.
            serializer.text(String.valueOf(useTimeTable));
            serializer.endTag(null, "useTimeTable");

            serializer.startTag(null, "times");

            for (i = 0; i < listTimeTableData.size(); i++) {
                serializer.startTag(null, "time");

                serializer.startTag(null, "start");
                serializer.text(listTimeTableData.get(i).getStartTime());
                serializer.endTag(null, "start");

                serializer.startTag(null, "end");
                serializer.text(listTimeTableData.get(i).getEndTime());
                serializer.endTag(null, "end");

                serializer.startTag(null, "weekDayNo");
                // The week day is written in decimal so Integer.parseInt can read it back.
                serializer.text(String.valueOf(listTimeTableData.get(i).getWeekDay()));
                serializer.endTag(null, "weekDayNo");

                serializer.endTag(null, "time");
            }
            serializer.endTag(null, "times");

            serializer.endTag(null, "settings");


            serializer.startTag(null, "list");

            for (i = 0; i < groupList.size(); i++) {
                serializer.startTag(null, "group");
                serializer.text(groupList.get(i));
                serializer.endTag(null, "group");
            }

            if (contactList != null) {
                for (String contact : contactList) {
                    serializer.startTag(null, "contact");
                    serializer.text(contact);
                    serializer.endTag(null, "contact");
                }
            } else {
                Log.d("CallBlocker", "singleContacts == NULL");
            }

            serializer.endTag(null, "list");

            serializer.endTag(null, "root");

            serializer.endDocument();
            serializer.flush();

            fileOutputStream.close();
        } catch (Exception exception) {
            // Any failure closes the stream, ignores a failing close, and returns false;
            // lastErrorMessage is not updated on this path.
            Log.e("CallBlocker", "save: " + exception.getMessage());
            try {
                fileOutputStream.close();
            } catch (IOException closeException) {
            }

            return false;
        }

        return true;
    }
}
