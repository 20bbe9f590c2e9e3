package com.mivavan.diary.fragment;
