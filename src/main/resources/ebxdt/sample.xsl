<?xml version="1.0" encoding="UTF-8"?>
<!-- Sample EBXDT transformation: wraps the payload in an EBXDT element carrying the system and
     service parameters. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8"/>
  <xsl:param name="EB_ID_SYSTEM" select="''"/>
  <xsl:param name="EB_ID_SERVICE" select="''"/>
  <xsl:template match="/">
    <EBXDT system="{$EB_ID_SYSTEM}" service="{$EB_ID_SERVICE}">
      <xsl:copy-of select="*"/>
    </EBXDT>
  </xsl:template>
</xsl:stylesheet>
