package com.allezo.xml.xslt11.profiler;
