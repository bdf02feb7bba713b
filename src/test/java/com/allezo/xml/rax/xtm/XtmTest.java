/*
 * Exercises Xtm's policy, template and stream objects in one sequence between Xtm.init and
 * Xtm.close. A policy with an element depth limit of 3 is made the default and looked up by its
 * id. A template is enabled under that policy, and a stream checks one shallow and one too-deep
 * buffer before the statistics and the deleted-object errors are checked.
 */
package com.allezo.xml.rax.xtm;

import static org.junit.Assert.*;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.rax.RaxDocument;

import java.nio.ByteBuffer;

import org.junit.Test;

public class XtmTest {
  @Test
  public void policyTemplateAndStreamCheckBuffers() throws Exception {
    Xtm.init();
    try {
      // The initial default policy carries the same values as a freshly constructed PolicyParams.
      assertEquals(new PolicyParams(), Policy.getDefaultPolicy().getParams());
      PolicyParams params = new PolicyParams();
      params.setMaxElemDepth(3);
      params.setAllowDTDs(true);
      Policy policy = new Policy(params);
      Policy.setDefaultPolicy(policy);
      assertEquals(params, Xtm.getPolicyParams(policy.getId()));

      RaxDocument doc = new RaxDocument("<t><a/></t>".getBytes("UTF-8"));
      Template template = new Template(doc);
      template.setPolicy(policy);
      template.enable();
      assertTrue(template.isEnabled());
      doc.release();

      Stream stream = new Stream(policy);
      // Depth 2 is within the limit of 3, so the check returns 0.
      assertEquals(0, stream.check(ByteBuffer.wrap("<a><b>1</b></a>".getBytes("UTF-8"))));
      byte[] deep = "<a><b><c><d><e/></d></c></b></a>".getBytes("UTF-8");
      // A direct buffer has no backing array, so this checks the non-array path; flip sets the
      // limit to the 32 bytes written.
      ByteBuffer direct = ByteBuffer.allocateDirect(deep.length);
      direct.put(deep).flip();
      assertEquals(XtmConstants.PV_MAX_ELEMENT_DEPTH, stream.check(direct));
      Statistics stats = Xtm.getStatistics();
      // Statistics sum both checks: 15 bytes plus 32 bytes over two blocks, the last of 32 bytes.
      assertEquals(15 + 32, stats.totalBytesChecked);
      assertEquals(2, stats.totalBlocksChecked);
      assertEquals(32, stats.lastBlockSize);

      policy.delete();
      try {
        // A deleted policy can no longer create streams.
        new Stream(policy);
        fail();
      } catch (XmlConfigException e) {
        assertEquals("policy is deleted", e.getMessage());
      }
      stream.delete();
      try {
        // Once the only stream is deleted, deleting by id 1 fails with error code 6.
        Xtm.deleteStream(1);
        fail();
      } catch (XmlConfigException e) {
        assertEquals(6, e.getErrorCode());
      }
    } finally {
      // close runs in finally so a failed assertion does not leave Xtm initialized.
      Xtm.close();
    }
  }
}
