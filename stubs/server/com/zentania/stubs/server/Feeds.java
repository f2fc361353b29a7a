// The RSS hosts of the replacement server (stubs/server/data/feeds): each feed is served at the URL of
// its atom:link rel="self" (query ignored), in the encoding its XML declaration names, and each item's
// link answers an article page made from the item.
package com.zentania.stubs.server;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

final class Feeds {

    static final String ATOM = "http://www.w3.org/2005/Atom";

    /** The channel element of each feed held, by file name. */
    final List<Element> channels = new ArrayList<>();

    Feeds() throws Exception {
        List<Path> files;
        try (Stream<Path> list = Files.list(HostsServer.DATA.resolve("feeds"))) {
            files = list.filter(f -> f.toString().endsWith(".xml")).sorted().toList();
        }
        for (Path file : files) {
            String xml = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            String encoding = xml.startsWith("<?xml") && xml.contains("encoding=\"")
                    ? xml.substring(xml.indexOf("encoding=\"") + 10, xml.indexOf('"', xml.indexOf("encoding=\"") + 10)) : "utf-8";
            Element channel = channel(xml);
            channels.add(channel);
            HostsServer.ANSWERS.put(HostsServer.key(self(channel)), new HostsServer.Response(200,
                    "application/rss+xml; charset=" + encoding, xml.getBytes(encoding)));
            for (Element item : children(channel, "item")) {
                String content = text(item, "encoded");
                HostsServer.page(text(item, "link"), text(item, "title"), content != null ? content : text(item, "description"));
            }
        }
    }

    static Element channel(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element rss = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        return children(rss, "channel").get(0);
    }

    /** The URL the feed is served at. */
    static String self(Element channel) {
        for (Element link : children(channel, "link")) {
            if (ATOM.equals(link.getNamespaceURI()) && "self".equals(link.getAttribute("rel"))) {
                return link.getAttribute("href");
            }
        }
        throw new IllegalArgumentException("feed without atom:link rel=self: " + text(channel, "title"));
    }

    static List<Element> children(Element parent, String localName) {
        List<Element> found = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && localName.equals(node.getLocalName())) {
                found.add((Element) node);
            }
        }
        return found;
    }

    /** The text of the first child element of that name outside the Atom namespace, or null. */
    static String text(Element parent, String localName) {
        for (Element child : children(parent, localName)) {
            if (!ATOM.equals(child.getNamespaceURI())) {
                return child.getTextContent().trim();
            }
        }
        return null;
    }
}
