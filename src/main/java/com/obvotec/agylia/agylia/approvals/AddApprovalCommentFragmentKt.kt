package com.obvotec.agylia.agylia.approvals
