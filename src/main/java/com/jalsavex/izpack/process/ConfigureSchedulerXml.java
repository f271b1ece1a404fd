/*
 * Rewrites scheduler.xml under APPDATA_PATH/config in place through a DOM. process parses the
 * file, finds /spooler/config and keeps the document, that node, an XPath and the app version in
 * fields that every helper reads, so nothing else can run before it. prepare makes sure the
 * http_server, plugins, security and params containers exist and counts their children. The update
 * helpers then mostly add what is missing: they drop base elements, set the port and allowed
 * hosts, and add plugins, HTTP directories and params. write serializes the result with CDATA and
 * whitespace adjustments.
 */
package com.jalsavex.izpack.process;

import com.jalsavex.izpack.util.AppVersion;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class ConfigureSchedulerXml extends ProcessConfigFileHelper {

  /**
   * Parsed document and its /spooler/config node; every XPath lookup in the helpers is relative to
   * schedulerConfigNode.
   */
  private Document schedulerDomDocument = null;
  private Node schedulerConfigNode = null;
  private XPath xPath = null;
  private AppVersion appVersion = null;
  /**
   * Child counts taken by prepare. A non-zero count puts a "\t\t" text node in front of the first
   * child appended to that container, and the counter is then set to 0 so later appends get none.
   */
  private int numOfAllowedHosts = 0;
  private int numOfParams = 0;
  private int numOfPlugins = 0;

  @Override
  protected String getConfigDir() {
    return idata.getVariable("APPDATA_PATH");
  }

  @Override
  protected String getConfigFilename() {
    return "scheduler.xml";
  }

  @Override
  protected String getConfigSubDir() {
    return "config";
  }

  @Override
  protected void process(File schedulerXML, File schedulerTmpXML) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    DocumentBuilder builder = factory.newDocumentBuilder();
    xPath = XPathFactory.newInstance().newXPath();
    
    schedulerDomDocument = builder.parse(schedulerXML);
    schedulerConfigNode = (Node) xPath.evaluate("/spooler/config", schedulerDomDocument, XPathConstants.NODE);
    appVersion = new AppVersion(idata);
    
    // Only the exact string "true" enables the Jetty plugin; null or any other value leaves it
    // off.
    String withJetty = idata.getVariable("withJetty");
    boolean flgWithJetty = false;
    if (withJetty != null && withJetty.equals("true")) {
      flgWithJetty = true;
    }
    
    // Must come before the helpers below, which look up the four containers and use the counters
    // prepare sets.
    prepare();
    
    updateBaseElements();
    // An update only ensures a localhost entry and leaves the port alone, while a fresh install
    // sets the port and adds the chosen host. Example: schedulerAllowedHost "myhost" adds a quiet
    // localhost entry and then a logged myhost entry; "localhost" adds just one, logged.
    if (installMode.equals("update")) {
      updateSecurityElement("localhost", false);
    }
    else {
      updatePortAttribute();
      String allowedHost = idata.getVariable("schedulerAllowedHost");
      if (!allowedHost.equals("localhost")) {
        updateSecurityElement("localhost", false);
      }
      updateSecurityElement(allowedHost, true);
    
    }
    if (flgWithJetty) {
      updatePluginsElementWithJetty();
    }
    updatePluginsElement("com.jalsavex.scheduler.engine.plugins.webservice.WebServicePlugin", "webservice", "1.7.4150");
    updatePluginsElement("com.jalsavex.jobscheduler.tools.webservices.SOSCommandSecurityPlugin", "security", "1.7.4150");
    updateHttpDirectoryElement("${SCHEDULER_HOME}/", "/scheduler_home/");
    updateHttpDirectoryElement("${SCHEDULER_DATA}/", "/scheduler_data/");
    if(idata.getVariable("jettyHTTPPort") != null && idata.getVariable("schedulerHost") != null){
      updateSchedulerParams("security_server_address", "http://"+idata.getVariable("schedulerHost") + ":" + idata.getVariable("jettyHTTPPort"));
    }
    if (idata.getVariable("securityServerEnabled") != null){
      updateSchedulerParams("security_server_enabled", idata.getVariable("securityServerEnabled"));
    }
    write(schedulerXML, flgWithJetty);
    
  }
  
  /**
   * Creates missing containers in the order http_server, plugins, security, params, because each
   * later one uses an earlier one as its last fallback position. Unless a listed sibling appears
   * earlier, plugins lands before http_server, security before plugins and params before security.
   */
  private void prepare() throws XPathExpressionException {
	  
	  Node node = (Node)xPath.evaluate("http_server", schedulerConfigNode, XPathConstants.NODE);
	  if(node == null){
		  Element  element = schedulerDomDocument.createElement("http_server");
		  insertElement(element, "holidays", "jobs", "job_chains", "commands");
	  }
	  node = (Node)xPath.evaluate("plugins", schedulerConfigNode, XPathConstants.NODE);
	  if(node == null){
		  Element  element = schedulerDomDocument.createElement("plugins");
		  insertElement(element, "cluster", "process_classes", "schedules", "locks", "script","scheduler_script", "http_server");
	  }
	  node = (Node)xPath.evaluate("security", schedulerConfigNode, XPathConstants.NODE);
	  if(node == null){
		  Element  element = schedulerDomDocument.createElement("security");
		  element.setAttribute("ignore_unknown_hosts","yes");
		  insertElement(element, "plugins");
	  }
	  node = (Node)xPath.evaluate("params", schedulerConfigNode, XPathConstants.NODE);
	  if(node == null){
		  Element  element = schedulerDomDocument.createElement("params");
		  insertElement(element, "security");
	  }
	  
	  NodeList allowedHostList  = (NodeList)xPath.evaluate("security/allowed_host"  , schedulerConfigNode, XPathConstants.NODESET);
	  NodeList paramList        = (NodeList)xPath.evaluate("params/param"           , schedulerConfigNode, XPathConstants.NODESET);
	  NodeList pluginList       = (NodeList)xPath.evaluate("plugins/plugin"         , schedulerConfigNode, XPathConstants.NODESET);
	  
	  numOfAllowedHosts = allowedHostList.getLength();
	  numOfParams =paramList.getLength();
	  numOfPlugins = pluginList.getLength();
	  
	  
  }
  
  
  
  /**
   * Uses the first of refs, tried in the given order, that matches a child of config. The result
   * reads elem, whitespace text, reference node; if no ref matches, elem and the text are appended
   * at the end.
   */
  private void insertElement(Element elem, String ... refs) throws XPathExpressionException {
	  
	  Node refNode = null;
	  
	  Text txt = schedulerDomDocument.createTextNode("\n\t\t\t\t\n\t\t\t\t\n\t\t\t\t");
	  
	  for(String ref : refs){
		  refNode = (Node)xPath.evaluate(ref, schedulerConfigNode, XPathConstants.NODE);
		  if(refNode != null){
			  break;
		  }
	  }
	  
      if(refNode == null){ 
	      schedulerConfigNode.appendChild(elem);
	      schedulerConfigNode.appendChild(txt);
      }else{
    	  schedulerConfigNode.insertBefore(txt, refNode);
    	  schedulerConfigNode.insertBefore(elem, txt);
      }
  }
  
  /**
   * Drops tcp_port and udp_port in favour of a single port attribute taken from schedulerPort; it
   * logs only when port was missing or held another value.
   */
  private void updatePortAttribute() throws XPathExpressionException {

    String port = idata.getVariable("schedulerPort");
    Element config = (Element) schedulerConfigNode;

    if (config.hasAttribute("tcp_port")){
    	config.removeAttribute("tcp_port");
    }
    if (config.hasAttribute("udp_port")){
    	config.removeAttribute("udp_port");
    }
    if (!config.hasAttribute("port") || !config.getAttribute("port").equals(port)) {
      config.setAttribute("port", port);
      log("... update port = \"%1$s\"", new Object[]{port});
    }
  }

  /**
   * Adds up the 1 that updateBaseElement returns for each removed base element, so after all six
   * checks the manual-configuration hint is logged at most once.
   */
  private void updateBaseElements() throws XPathExpressionException {
    String jobEvents = idata.getVariable("jobEvents");
    String housekeepingJobs = idata.getVariable("jobAutomationLanguage");
    boolean withJobEvents = (jobEvents != null && jobEvents.equals("on")) ? true : false;
    int withRemove = 0;
 
    withRemove+= updateBaseElement("scheduler_update_service.xml", "update", null, isSelectedPack("package.update"));
    withRemove+= updateBaseElement("scheduler_managed.xml", "managed", null, isSelectedPack("package.managed"));
    // For housekeeping, the jobAutomationLanguage value is the file name and the pattern matches
    // any of the four automation files, so whichever variant is present is found.
    withRemove+= updateBaseElement(housekeepingJobs, "housekeeping", "@file='scheduler_automation_java.xml' or @file='scheduler_automation_javascript.xml' or @file='scheduler_automation_perlscript.xml' or @file='scheduler_automation_vbscript.xml'", isSelectedPack("package.housekeeping") && housekeepingJobs != null && housekeepingJobs.length() > 0);
    withRemove+= updateBaseElement("scheduler_events.xml", "events", null, isSelectedPack("package.housekeeping") && withJobEvents);
    withRemove+= updateBaseElement("scheduler_cron.xml", "cron",  null, isSelectedPack("package.cron"));
    withRemove+= updateBaseElement("scheduler_mysql.xml", "mysql",  null, isSelectedPack("package.mysql"));

    if (withRemove > 0) {

      log("... you must configure these objects manually if applicable.");
    }
  }

  private int updateBaseElement(String xmlFile, String hotFolderSubDir, String pattern, boolean update) throws XPathExpressionException {
    if (pattern == null) {
      pattern = "@file='" + xmlFile + "'";
    }
    Element baseElem = (Element) xPath.evaluate("base[" + pattern + "]", schedulerConfigNode, XPathConstants.NODE);
    boolean baseElemExists = baseElem != null ? true : false;

    // base elements are always removed; the objects are delivered as Hot Folder objects
    update = false;
    if (!update && baseElemExists) {
      log("... remove \"%1$s\" as base element", new Object[]{baseElem.getAttribute("file")});
      log("... corresponding Hot Folder objects are stored in ./config/live/sos/%1$s", new Object[]{hotFolderSubDir});
      schedulerConfigNode.removeChild(baseElem);
      return 1;
    }
    else if (update) {
      Element newBaseElem = schedulerDomDocument.createElement("base");
      newBaseElem.setAttribute("file", xmlFile);
      if (!baseElemExists) {
        log("... append \"%1$s\" as base element", new Object[]{xmlFile});
        Node refChild = getRefChild();
        schedulerConfigNode.insertBefore(newBaseElem, refChild);
      }
      else if (!baseElem.getAttribute("file").equals(xmlFile)) {
        log("... replace \"%1$s\" to \"%2$s\" as base element", new Object[]{baseElem.getAttribute("file"), xmlFile});
        schedulerConfigNode.replaceChild(newBaseElem, baseElem);
      }
      else {
        logOnlyToLogFile("... the base element \"%1$s\" already exists", xmlFile);
      }
    }
    return 0;
  }

  /**
   * A new base element goes before the first existing base element. Failing that, it goes at the
   * first element child of config, or just after a comment that comes first; a fresh whitespace
   * text node is inserted there and returned as the reference.
   */
  private Node getRefChild() throws XPathExpressionException {
    Node refChild = null;
    NodeList baseElems = (NodeList) xPath.evaluate("base", schedulerConfigNode, XPathConstants.NODESET);
    if (baseElems.getLength() > 0) {
      refChild = baseElems.item(0);
    }
    else {
      refChild = schedulerConfigNode.getFirstChild();
      while (refChild.getNodeType() != Node.COMMENT_NODE && refChild.getNodeType() != Node.ELEMENT_NODE) {
        refChild = refChild.getNextSibling();
      }
      if (refChild.getNodeType() == Node.COMMENT_NODE) {
        refChild = refChild.getNextSibling();
      }
      Text txt = schedulerDomDocument.createTextNode("\n\t\t\n\t\t");
      schedulerConfigNode.insertBefore(txt, refChild);
      refChild = txt;
    }
    return refChild;
  }

  /**
   * Adds an allowed_host with level "all" unless one with this host exists; verbose only controls
   * logging. An empty host skips the lookup, so each such call adds an entry with an empty host
   * attribute.
   */
  private void updateSecurityElement(String curHostAttribute, boolean verbose) throws XPathExpressionException {
    Node allowedHost = null;
    if (curHostAttribute != null && curHostAttribute.length() > 0) {
      allowedHost = (Node) xPath.evaluate("security/allowed_host[@host='" + curHostAttribute + "']", schedulerConfigNode, XPathConstants.NODE);
    }
    if (allowedHost == null) {
      Element curAllowedHost = schedulerDomDocument.createElement("allowed_host");
      curAllowedHost.setAttribute("host", curHostAttribute);
      curAllowedHost.setAttribute("level", "all");
      Node security = (Node) xPath.evaluate("security", schedulerConfigNode, XPathConstants.NODE);
      if(numOfAllowedHosts > 0){
    	  Text txt = schedulerDomDocument.createTextNode("\t\t");
    	  security.appendChild(txt);
    	  numOfAllowedHosts = 0;
      }
      security.appendChild(curAllowedHost);
      if(verbose){
    	  log("... append allowed host = \"%1$s\"", new Object[]{curHostAttribute});
      }
    }
    else{
    	if(verbose){
    	  logOnlyToLogFile("... allowed host = \"%1$s\" already exists", curHostAttribute);
    	}
    }
  }
  
  /**
   * Adds a JettyPlugin entry with an empty plugin.config child when none with that java_class
   * exists; it has no version check and adds no indent text.
   */
  private void updatePluginsElementWithJetty() throws XPathExpressionException {

    Node plugin = null;
    String jettyPluginClass  = "com.jalsavex.scheduler.engine.plugins.jetty.JettyPlugin";
    Node plugins = (Node) xPath.evaluate("plugins", schedulerConfigNode, XPathConstants.NODE);
    Element curPlugin = null;

    plugin = (Node) xPath.evaluate("plugins/plugin[@java_class='" + jettyPluginClass + "']", schedulerConfigNode, XPathConstants.NODE);
    if (plugin == null) {
      curPlugin = schedulerDomDocument.createElement("plugin");
      Element curPluginConf = schedulerDomDocument.createElement("plugin.config");
      curPlugin.setAttribute("java_class", jettyPluginClass);

      curPlugin.appendChild(curPluginConf); 
      plugins.appendChild(curPlugin);
      log("... append jetty plugin");
    }
    else {
      logOnlyToLogFile("... jetty plugin already exists");
    }
  }
  
  
  
  /**
   * Adds the plugin only when AppVersion reports the installed version equal to or above
   * strVersion and no plugin with that java_class exists; strTitle appears only in log messages.
   */
  private void updatePluginsElement(String strJavaClass,String strTitle, String strVersion) throws XPathExpressionException {

    Node plugin = null;
    Node plugins = (Node) xPath.evaluate("plugins", schedulerConfigNode, XPathConstants.NODE);
    Element curPlugin = null;
    
    
    
    if (appVersion.versionIsEqualOrGreaterThan(strVersion)) {
      plugin = (Node) xPath.evaluate("plugins/plugin[@java_class='" + strJavaClass + "']", schedulerConfigNode, XPathConstants.NODE);
      if (plugin == null) {
        curPlugin = schedulerDomDocument.createElement("plugin");
        curPlugin.setAttribute("java_class", strJavaClass);
        if(numOfPlugins > 0){
      	  Text txt = schedulerDomDocument.createTextNode("\t\t");
      	  plugins.appendChild(txt);
      	  numOfPlugins = 0;
        }
        plugins.appendChild(curPlugin);
        log("... append %1$s plugin", new Object[]{strTitle});
      }
      else {
        logOnlyToLogFile("... %1$s plugin already exists", strTitle);
      }
    }
  }

  /**
   * Adds the param only when none with that name exists; an existing param is never changed.
   */
  private void updateSchedulerParams(String paramName, String paramValue) throws XPathExpressionException {

    Node param = null;
    param = (Node) xPath.evaluate("params/param[@name='" + paramName + "']", schedulerConfigNode, XPathConstants.NODE);

    if (param == null) {
      Element curParam = schedulerDomDocument.createElement("param");
      curParam.setAttribute("name", paramName);
      curParam.setAttribute("value", paramValue);
      Node params = (Node) xPath.evaluate("params", schedulerConfigNode, XPathConstants.NODE);
      if(numOfParams > 0){
    	  Text txt = schedulerDomDocument.createTextNode("\t\t");
    	  params.appendChild(txt);
    	  numOfParams = 0;
      }
      params.appendChild(curParam);
      log("... append param " + paramName);
    }
    else {
      logOnlyToLogFile("... param " + paramName + " already exists");
    }
  }
  
  /**
   * An existing http_directory for url_path gets its path overwritten in place; a new one is
   * inserted as the first child of http_server. It logs only for a new entry or a changed path.
   */
  private void updateHttpDirectoryElement(String path, String url_path) throws XPathExpressionException{ 
    
    Element httpDirectory = (Element) xPath.evaluate("http_server/http_directory[@url_path='" + url_path + "']", schedulerConfigNode, XPathConstants.NODE);
    boolean httpDirFound = httpDirectory != null;
    
	if (!httpDirFound) {
	  httpDirectory = schedulerDomDocument.createElement("http_directory");
	  log("... set http directory url_path=\"%1$s\" path=\"%2$s\"", new Object[]{url_path, path});
	}
	else{
		if(!httpDirectory.hasAttribute("path") || !httpDirectory.getAttribute("path").equals(path)){
		    log("... update http directory url_path=\"%1$s\" path=\"%2$s\"", new Object[]{url_path, path});
		}  
	}
	
	httpDirectory.setAttribute("path", path);
	httpDirectory.setAttribute("url_path", url_path); 
		
	if(!httpDirFound){
		Node httpServer = (Node) xPath.evaluate("http_server", schedulerConfigNode, XPathConstants.NODE);
		if(httpServer.hasChildNodes()){
			httpServer.insertBefore(httpDirectory, httpServer.getFirstChild());
		} else {
			httpServer.appendChild(httpDirectory);
		}
	}	
  }
  
 
  /**
   * Writes the whole document as UTF-8 with 4-space indentation. description and the log_mail_*
   * elements are always emitted as CDATA, and script and scheduler_script join them when any such
   * element has non-blank text.
   */
  private void write(File target, boolean flgWithJetty) throws Exception {
    try {
      // The leading // starts the search at the document root, not at the config node.
      NodeList scriptElems = (NodeList) xPath.evaluate("//script | //scheduler_script", schedulerConfigNode, XPathConstants.NODESET);
      boolean cdataFound = true;
      String cdataElems = "description log_mail_to log_mail_cc log_mail_bcc";
      for (int i = 0; i < scriptElems.getLength(); i++) {
        if (scriptElems.item(i).getTextContent().trim().length() > 0) {
          cdataFound = true;
          cdataElems += " script scheduler_script";
          break;
        }
      }


      Source source = new DOMSource(schedulerDomDocument);
      StringWriter writer = new StringWriter();
      Result result = new StreamResult(writer);
      Transformer tformer = TransformerFactory.newInstance().newTransformer();
      tformer.setOutputProperty(OutputKeys.INDENT, "yes");
      tformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
      tformer.setOutputProperty(OutputKeys.CDATA_SECTION_ELEMENTS, cdataElems);
      tformer.transform(source, result);
      writer.close();
      String xml = writer.toString();
      if (cdataFound) {
        // Drops CDATA sections holding only whitespace but keeps that whitespace and removes
        // whatever follows them. Example: "<description><![CDATA[ ]]>  </description>" becomes
        // "<description> </description>".
        xml = xml.replaceAll("<!\\[CDATA\\[(\\s*)\\]\\]>\\s*", "$1");
      }

      // When <spooler> directly follows another tag, such as the XML declaration, the inherited
      // newline value is inserted between them.
      xml = xml.replaceAll("(>)(<spooler>)", "$1" + newline + "$2");

      BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(target), "UTF-8"));
      out.write(xml);
      out.close();


    }
    catch (Exception e) {
      throw e;
    }

  }

}
