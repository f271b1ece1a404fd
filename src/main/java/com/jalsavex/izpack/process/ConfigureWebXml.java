package com.jalsavex.izpack.process;

import com.jalsavex.izpack.util.AppVersion;
import com.jalsavex.izpack.util.XmlInfo;

import java.io.File;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class ConfigureWebXml extends ProcessConfigFileHelper {

  @Override
  protected String getConfigFilename() {
    return "web.xml";
  }

  @Override
  protected String getConfigDir() {
    return idata.getVariable("APPDATA_PATH");
  }

  @Override
  protected String getConfigSubDir() {
    return "config";
  }

  @Override
  protected void process(File webXML, File webTmpXML) throws Exception {
    
    XmlInfo webDom = new XmlInfo(webXML);
    AppVersion appVersion = new AppVersion(idata);
    
    if (appVersion.versionIsEqualOrGreaterThan("1.7.4150")) {
      if(webDom.hasJerseyRestService("com.jalsavex.auth.rest" )){
        log("... nothing to do");
      }
      else{
        webDom.appendJerseyRestService("com.jalsavex.auth.rest", "/rest/*");
        write(webXML, webDom.getDom());
      }
    }
    else{
      log("... nothing to do");
    }
  }
  
  /**
   * Serializes the DOM straight to target in XML output mode with 4-space indentation.
   */
  private void write(File target, Document domDocument) throws Exception {
    try {
      Source source = new DOMSource(domDocument);
      StreamResult result = new StreamResult(target);
      Transformer tformer = TransformerFactory.newInstance().newTransformer();
      tformer.setOutputProperty(OutputKeys.INDENT, "yes");
      tformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
      tformer.setOutputProperty(OutputKeys.METHOD, "xml");
      // Reuses the encoding from the parsed document's XML declaration, so the rewritten file
      // keeps the encoding it was read with; without one, the file was read as UTF-8.
      tformer.setOutputProperty(OutputKeys.ENCODING,domDocument.getXmlEncoding() != null ? domDocument.getXmlEncoding() : "UTF-8");
      tformer.transform(source, result);
    }
    catch (Exception e) {
      throw e;
    }
  }
  
  /**
   * Runs the same check on a fixed local file without the version test, printing the parsed
   * encoding and each step to standard output.
   */
  public static void main(String[] args) throws Exception {
    ConfigureWebXml o = new ConfigureWebXml();
    File webXML  = new File("C:\\Temp\\jetty\\web3.xml");
    File webXMLSrc  = new File("C:\\Temp\\jetty\\web3.xml");
    XmlInfo webDom = new XmlInfo(webXMLSrc);
    
    System.out.println(webDom.getDom().getXmlEncoding());

    
    if(webDom.hasJerseyRestService("com.jalsavex.auth.rest" )){
      System.out.println("... nothing to do");
    }
    else{
      System.out.println("... append service");
      webDom.appendJerseyRestService("com.jalsavex.auth.rest", "/rest/*");
      o.write(webXML, webDom.getDom());   
    }
    System.out.println("... ready");
  }
}
