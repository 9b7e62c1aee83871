package com.example.itemfinder.service
