/*
 * Parses the diagnostics flow XML into the model through SAX callbacks: one root flow tag holds
 * test_group tags, each holding test tags, which may hold prereqs tags naming other tests. Each
 * start tag is checked against the enclosing tag reported by openedTags. A tag outside this
 * nesting, or an unknown tag, aborts parsing with a SAXException. The open group and test are kept
 * in parsedTestGroup and parsedTest, so tests attach to the right group and prerequisites to the
 * right test; both are cleared when their end tag arrives.
 */
package de.melverel.diagnostics.engine;

import android.widget.Toast;

import de.melverel.diagnostics.utils.xml.StateAwareSAXHandler;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FlowConfigurationParser extends StateAwareSAXHandler
{
    final DiagnosticsModel diagnostics;
   
    FlowConfigurationParser(DiagnosticsModel diagnostics)
    {
        this.diagnostics = diagnostics;
    }
    
    TestGroup parsedTestGroup = null;

    Test parsedTest = null;
    
    @Override
    protected void onXMLElementStarted(String name, Attributes atts) throws SAXException
    {
        if(name.equals("flow"))
        {
            // flow is accepted only as the outermost tag, when no tag is open yet.
            if(!openedTags.isEmpty()) throw new SAXException("Unexpected 'flow' tag!");
        }
        else if(name.equals("test_group"))
        {
            if(!openedTags.peek().equals("flow")) throw new SAXException("Unexpected 'test_group' tag! All 'test_group' tags must be inside 'flow'");
            
            // The group is initialized from its attributes and verified before it is added to the
            // model.
            TestGroup tg = new TestGroup();
            
            tg.initialize(atts);
            tg.verify();
            
            diagnostics.testGroups.add(tg);

            parsedTestGroup = tg;
        }
        else if(name.equals("test"))
        {
            if(!openedTags.peek().equals("test_group")) throw new SAXException("Unexpected 'test' tag! All 'test' tags must be inside 'test_group'!");

            parsedTest = new Test();
            
            try
            {
                // The enclosing-tag check above ensures parsedTestGroup was set by the open
                // test_group. An initialization failure is shown to the user as a Toast, then
                // rethrown wrapped in a SAXException, which ends the parse.
                parsedTest.initialize(atts, parsedTestGroup);
            }
            catch (Exception e)
            {
                Toast.makeText(Diagnostics.get().ctx, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
                throw new SAXException(e);
            }

            parsedTestGroup.tests.add(parsedTest);
        }
        else if(name.equals("prereqs"))
        {
            if(!openedTags.peek().equals("test")) throw new SAXException("Unexpected 'prereqs' tag! All 'prereqs' tags must be inside 'test'!");

            if(parsedTest == null) throw new SAXException("Unexpected 'prereqs' tag! parsedTest is null!");

            String sPrereqTestName = XMLUtils.getAttribute(atts, "name", "prereqs");
            // The name is resolved at the moment this tag is read, so the prerequisite must
            // already be known to diagnostics; a null result stops the parse with the message
            // below.
            final Test testPrereq = diagnostics.getTestByName(sPrereqTestName);
            
            if(testPrereq == null) throw new SAXException("Test '" + parsedTest.getName() + "' specifies test '" + sPrereqTestName + "' as it's prerequisite, but '"+ sPrereqTestName +"' is either absent in flow.xml, is incorrectly spelled or comes after '" + parsedTest.getName() + "'. Make sure that tests specified as prerequisites come in flow.xml before the tests which need them!");
            
            parsedTest.prerequisites.add(testPrereq);
        }
        else
            throw new SAXException("Unexpected tag '" + name + "'!");
    }

    @Override
    protected void onXMLElementEnded(String name) throws SAXException
    {
        // Clearing the current group and test means a misplaced child tag is caught instead of
        // attaching to an already closed element.
        if(name.equals("test_group"))
        {
            parsedTestGroup = null;
        }
        else if(name.equals("test"))
        {
            parsedTest = null;
        }
    }

}
