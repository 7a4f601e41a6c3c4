/*
 * Stand-in for net.jxta.impl.peergroup.CompatibilityUtils of JXSE 2.7 (com.kenai.jxse:jxse).
 * The jar's class asks Package.isCompatibleWith("1.5") of java.lang, which throws on Java 9 and
 * later, so every built-in module is judged incompatible and the network cannot start. This copy
 * keeps the class's public members and compares the Java version with Runtime.version() instead.
 * It must come before jxse-2.7.jar on the class path (target/classes does).
 */
package net.jxta.impl.peergroup;

import java.util.Enumeration;
import java.util.logging.Logger;

import net.jxta.document.AdvertisementFactory;
import net.jxta.document.Element;
import net.jxta.document.MimeMediaType;
import net.jxta.document.StructuredDocumentFactory;
import net.jxta.document.TextElement;
import net.jxta.document.XMLDocument;
import net.jxta.platform.ModuleSpecID;
import net.jxta.protocol.ModuleImplAdvertisement;

/**
 * Builds module implementation advertisements whose compatibility statement holds the Efmt value
 * JRE1.5 and the Bind value V2.0 Ref Impl, and accepts a statement only when it is a TextElement
 * with at most two children, both an Efmt and a Bind, where Bind equals that value and Efmt names
 * JDK or JRE with a version the running feature release meets, as javaAtLeast reads it through
 * Runtime.version().
 */
public final class CompatibilityUtils {
    private static final Logger LOG = Logger.getLogger(CompatibilityUtils.class.getName());
    private static final String MODULE_IMPL_STD_URI = "http://download.java.net/jxta/jxta-jxse/latest/jnlp/lib/jxta.jar";
    private static final String MODULE_IMPL_STD_PROVIDER = "sun.com";
    private static final String STD_COMPAT_FORMAT = "Efmt";
    private static final String STD_COMPAT_FORMAT_VALUE = "JRE1.5";
    private static final String STD_COMPAT_BINDING = "Bind";
    private static final String STD_COMPAT_BINDING_VALUE = "V2.0 Ref Impl";

    private CompatibilityUtils() {}

    public static ModuleImplAdvertisement createModuleImplAdvertisement(ModuleSpecID msid, String code, String descr) {
        ModuleImplAdvertisement implAdv = (ModuleImplAdvertisement)
                AdvertisementFactory.newAdvertisement(ModuleImplAdvertisement.getAdvertisementType());
        implAdv.setModuleSpecID(msid);
        implAdv.setCompat(createDefaultCompatStatement());
        implAdv.setCode(code);
        implAdv.setUri(MODULE_IMPL_STD_URI);
        implAdv.setProvider(MODULE_IMPL_STD_PROVIDER);
        implAdv.setDescription(descr);
        return implAdv;
    }

    public static XMLDocument createDefaultCompatStatement() {
        XMLDocument doc = (XMLDocument) StructuredDocumentFactory.newStructuredDocument(MimeMediaType.XMLUTF8, "Comp");
        doc.appendChild(doc.createElement(STD_COMPAT_FORMAT, STD_COMPAT_FORMAT_VALUE));
        doc.appendChild(doc.createElement(STD_COMPAT_BINDING, STD_COMPAT_BINDING_VALUE));
        return doc;
    }

    @SuppressWarnings("rawtypes")
    public static boolean isCompatible(Element compat) {
        boolean formatOk = false, bindingOk = false;
        if (!(compat instanceof TextElement)) return false;
        try {
            Enumeration kids = ((TextElement) compat).getChildren();
            int i = 0;
            while (kids.hasMoreElements()) {
                if (++i > 2) return false;
                TextElement e = (TextElement) kids.nextElement();
                String key = e.getKey(), val = e.getValue().trim();
                if (STD_COMPAT_FORMAT.equals(key)) {
                    String vers = (val.startsWith("JDK") || val.startsWith("JRE")) ? val.substring(3).trim() : null;
                    formatOk = vers != null && javaAtLeast(vers);
                } else if (STD_COMPAT_BINDING.equals(key) && STD_COMPAT_BINDING_VALUE.equals(val)) {
                    bindingOk = true;
                } else {
                    LOG.warning("Bad element in compatibility statement : " + key);
                    return false;
                }
            }
        } catch (Exception any) {
            LOG.warning("Failure handling compatibility statement " + any);
            return false;
        }
        return formatOk && bindingOk;
    }

    /** "1.5" gives 5, "11" gives 11; compared with the running feature release. */
    private static boolean javaAtLeast(String desired) {
        String[] p = desired.split("\\.");
        int want = Integer.parseInt(p[0]);
        if (want == 1 && p.length > 1) want = Integer.parseInt(p[1]);
        return Runtime.version().feature() >= want;
    }
}
