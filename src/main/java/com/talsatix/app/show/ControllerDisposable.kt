package com.talsatix.app.show
