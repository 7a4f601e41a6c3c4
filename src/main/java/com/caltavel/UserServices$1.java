package com.caltavel;
