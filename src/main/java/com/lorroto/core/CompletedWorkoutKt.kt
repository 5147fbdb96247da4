package com.lorroto.core
