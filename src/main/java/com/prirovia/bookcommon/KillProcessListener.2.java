package com.prirovia.bookcommon;
